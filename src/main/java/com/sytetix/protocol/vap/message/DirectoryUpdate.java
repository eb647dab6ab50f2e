package com.sytetix.protocol.vap.message;

import com.sytetix.protocol.vap.datamodel.User;
import java.util.List;

/**
 * Pushed by the server when subscribed users change, their presence for one.
 */
public class DirectoryUpdate extends VapMessage
{
	private List<User> nodes;

	public DirectoryUpdate()
	{
	}

	public DirectoryUpdate(List<User> nodes)
	{
		this.nodes = nodes;
	}

	public List<User> getNodes()	{	return nodes;	}
}
