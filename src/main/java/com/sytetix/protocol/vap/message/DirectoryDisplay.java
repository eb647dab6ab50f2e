package com.sytetix.protocol.vap.message;

import com.sytetix.protocol.vap.datamodel.DirectoryObjectId;

/**
 * Tells the server which directory object the user looked at (the display audit). Acknowledged by
 * an {@link Ack}.
 */
public class DirectoryDisplay extends VapMessage
{
	private DirectoryObjectId obj_id;

	public DirectoryDisplay()
	{
	}

	public DirectoryDisplay(DirectoryObjectId objId)
	{
		this.obj_id = objId;
	}

	public DirectoryObjectId getObjId()	{	return obj_id;	}
}
