package com.sytetix.protocol.vap.message;

import com.sytetix.protocol.vap.datamodel.DirectoryObject;
import java.util.List;

/**
 * The server's answer to a {@link DirectoryRequest}: the objects asked for, each with its children.
 */
public class DirectoryResponse extends VapMessage
{
	private List<DirectoryObject> nodes;

	public DirectoryResponse()
	{
	}

	public DirectoryResponse(List<DirectoryObject> nodes)
	{
		this.nodes = nodes;
	}

	public List<DirectoryObject> getNodes()	{	return nodes;	}
}
