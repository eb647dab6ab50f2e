package com.sytetix.protocol.vap.datamodel;

/**
 * A VAP data type that has an identity: its {@link DirectoryObjectId}, whose object type is one of
 * the type constants below.
 */
public abstract class VapObject extends VapDataType
{
	public final static String USER_TYPE = "user";
	public final static String PERSON_TYPE = "person";
	public final static String LOCATION_TYPE = "location";
	public final static String DEPARTMENT_TYPE = "department";

	private DirectoryObjectId obj_id;

	protected VapObject()
	{
	}

	protected VapObject(DirectoryObjectId objId)
	{
		this.obj_id = objId;
	}

	public DirectoryObjectId getObjId()					{	return obj_id;	}
	public void setObjId(DirectoryObjectId objId)		{	this.obj_id = objId;	}

	public boolean isUser()			{	return isObjType(USER_TYPE);		}
	public boolean isPerson()		{	return isObjType(PERSON_TYPE);		}
	public boolean isLocation()		{	return isObjType(LOCATION_TYPE);	}

	protected boolean isObjType(String type)
	{
		return obj_id != null && type.equals(obj_id.getObjType());
	}

	@Override
	protected void appendFieldsToString(StringBuffer buf)
	{
		buf.append("  obj_id: ").append(obj_id).append("\n");
	}
}
