package com.sytetix.protocol.vap.message;

import com.sytetix.protocol.vap.datamodel.DirectoryObjectId;
import java.util.List;

/**
 * Pushed by the server when it ends the subscriptions to these objects.
 */
public class DirectoryCancel extends VapMessage
{
	private List<DirectoryObjectId> obj_ids;

	public DirectoryCancel()
	{
	}

	public DirectoryCancel(List<DirectoryObjectId> objIds)
	{
		this.obj_ids = objIds;
	}

	public List<DirectoryObjectId> getObjIds()	{	return obj_ids;	}
}
