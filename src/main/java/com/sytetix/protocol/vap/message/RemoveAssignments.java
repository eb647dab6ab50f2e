package com.sytetix.protocol.vap.message;

import com.sytetix.protocol.vap.datamodel.DirectoryObjectId;

/**
 * Removes the user from a patient's care team. Acknowledged by an {@link Ack}.
 */
public class RemoveAssignments extends VapMessage
{
	private DirectoryObjectId obj_id;

	public RemoveAssignments()
	{
	}

	public RemoveAssignments(DirectoryObjectId objId)
	{
		this.obj_id = objId;
	}

	public DirectoryObjectId getObjId()	{	return obj_id;	}
}
