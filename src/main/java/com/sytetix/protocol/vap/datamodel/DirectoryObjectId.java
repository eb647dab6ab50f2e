package com.sytetix.protocol.vap.datamodel;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;

/**
 * Identifies a directory object by its object type and its id.
 */
public class DirectoryObjectId implements Serializable
{
	private String obj_type;
	private String id;

	public DirectoryObjectId()
	{
	}

	public DirectoryObjectId(String objType, String id)
	{
		this.obj_type = objType;
		this.id = id;
	}

	/** The id of the user with this id. */
	public static DirectoryObjectId createUserObjId(String userId)
	{
		return new DirectoryObjectId(VapObject.USER_TYPE, userId);
	}

	public String getObjType()	{	return obj_type;	}
	public String getId()		{	return id;	}

	/** The type and id, for the logs: "<user-u2>". */
	public String getPrintableIdTag()
	{
		return "<" + obj_type + "-" + id + ">";
	}

	/**
	 * Returns the object types that an object of this type may contain. A location may hold what
	 * any of its subtypes holds; {@link Location#getChildNodeTypes()} narrows it by subtype.
	 */
	public Set<String> getChildNodeTypes()
	{
		Set<String> types = new HashSet<String>();
		if (VapObject.LOCATION_TYPE.equals(obj_type))
		{
			types.add(VapObject.LOCATION_TYPE);
			types.add(VapObject.DEPARTMENT_TYPE);
			types.add(VapObject.USER_TYPE);
			types.add(VapObject.PERSON_TYPE);
		}
		else if (VapObject.PERSON_TYPE.equals(obj_type) || VapObject.DEPARTMENT_TYPE.equals(obj_type))
		{
			// a patient's care team, a department's staff
			types.add(VapObject.USER_TYPE);
		}
		return types;
	}

	@Override
	public boolean equals(Object o)
	{
		return o instanceof DirectoryObjectId && Objects.equals(obj_type, ((DirectoryObjectId)o).obj_type) && Objects.equals(id, ((DirectoryObjectId)o).id);
	}

	@Override
	public int hashCode()
	{
		return Objects.hash(obj_type, id);
	}

	@Override
	public String toString()
	{
		return obj_type + "-" + id;
	}
}
