package com.sytetix.protocol.vap.message;

import com.sytetix.protocol.vap.datamodel.DirectoryObjectId;
import java.util.List;

/**
 * Ends the subscriptions to directory objects. Acknowledged by an {@link Ack}.
 */
public class DirectoryUnsubscribe extends VapMessage
{
	private List<DirectoryObjectId> obj_ids;

	public DirectoryUnsubscribe()
	{
	}

	public DirectoryUnsubscribe(List<DirectoryObjectId> objIds)
	{
		this.obj_ids = objIds;
	}

	public List<DirectoryObjectId> getObjIds()	{	return obj_ids;	}
}
