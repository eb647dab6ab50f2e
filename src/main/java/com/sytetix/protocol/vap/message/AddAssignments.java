package com.sytetix.protocol.vap.message;

import com.sytetix.protocol.vap.datamodel.DirectoryObjectId;

/**
 * Assigns a patient to the user, who joins the patient's care team. Acknowledged by an {@link Ack}.
 */
public class AddAssignments extends VapMessage
{
	private DirectoryObjectId obj_id;

	public AddAssignments()
	{
	}

	public AddAssignments(DirectoryObjectId objId)
	{
		this.obj_id = objId;
	}

	public DirectoryObjectId getObjId()	{	return obj_id;	}
}
