/*
 * Location adds a subtype string to a directory object and uses it to decide which object types
 * the location may hold. The subtype predicates feed getChildNodeTypes, which maps room, building,
 * site and unit to their allowed child types. The subtype also appears in the printable tag and in
 * the debug printout, and it takes part in equals and hashCode.
 */
package com.sytetix.protocol.vap.datamodel;

import com.sytetix.protocol.util.StringUtil;

import java.util.HashSet;
import java.util.Set;

public class Location extends DirectoryObject
{
	public final static String ROOM_SUBTYPE = "room";
	public final static String BUILDING_SUBTYPE = "building";
	public final static String SITE_SUBTYPE = "site";
	public final static String UNIT_SUBTYPE = "unit";

	private String subtype;

	public Location()
	{
		// The cast to String picks the subtype constructor, because a bare null would also match
		// the DirectoryObjectId constructor.
		this((String)null);
	}

	public Location(String subtype)
	{
		super();
		reset(subtype);
	}

	public Location(DirectoryObjectId objId)
	{
		super(objId);
		reset(null);
	}

	private void reset(String subtype)
	{
		this.subtype = subtype;
	}


	public boolean isUnit()		{	return isSubtype(Location.UNIT_SUBTYPE);		}
	public boolean isBuilding()	{	return isSubtype(Location.BUILDING_SUBTYPE);	}
	public boolean isSite()		{	return isSubtype(Location.SITE_SUBTYPE);		}
	public boolean isRoom()		{	return isSubtype(Location.ROOM_SUBTYPE);		}

	protected boolean isSubtype(String subtypeToCheck)
	{
		String thisSubtype = getSubtype();
		// A null or empty subtype never matches. The match ignores case, so "Room" counts as a
		// room.
		return !StringUtil.isNullOrEmpty(thisSubtype) && thisSubtype.equalsIgnoreCase(subtypeToCheck);
	}

	public String getSubtype()			{	return subtype;	}
	public void setSubtype(String subtype) {this.subtype = subtype;	}

	/** ------------------------------------------------------------------------
	 * Set {@link #printableIdTag} to some sensible object name and id info.
	 */
	@Override
	protected void setPrintableIdTag()
	{
		// The subtype replaces the object type in the tag only when the object type is
		// LOCATION_TYPE and a subtype is set. For example, a location with subtype "room", id 42,
		// name Lobby and 3 available gives "<room-42: Lobby available: 3>".
		String tag = (getObjId().getObjType() != null && getObjId().getObjType().equals(LOCATION_TYPE)  &&  subtype != null) ? subtype : getObjId().getObjType();
		StringBuffer buf = new StringBuffer();
		// redact the name if this is a person
		String name = isPerson() ? "[redacted]" : display_name;
		buf.append("<").append(tag).append("-").append(getObjId().getId()).append(":").append(" ").append(name);
		if (available_count != null) buf.append(" available: ").append(available_count);
		if (busy_count != null) buf.append(" busy: ").append(busy_count);
		buf.append(">");

		printableIdTag = buf.toString();
	}

	protected void appendFieldsToString(StringBuffer buf)
	{
		super.appendFieldsToString(buf);
		// Abridged printouts stop after the parent's fields.
		if (VapDataType.abridgePrintouts) return;
		buf.append("  subtype: ").append(subtype).append("\n");
	}

	@Override
	public boolean equals(Object o)
	{
		if (this == o) return true;
		if (!(o instanceof Location)) return false;
		if (!super.equals(o)) return false;

		Location location = (Location)o;

		// This comparison is exact and handles null, so "Room" and "room" make unequal objects
		// even though both answer true to isRoom.
		if (subtype != null ? !subtype.equals(location.subtype) : location.subtype != null) return false;

		return true;
	}

	@Override
	public int hashCode()
	{
		int result = super.hashCode();
		// This mixes in the same subtype field that equals compares, so equal objects get equal
		// hashes.
		result = 31*result + (subtype != null ? subtype.hashCode() : 0);
		return result;
	}

	/**
	 * Returns the object types this {@link Location} may contain, depending on its subtype.
	 */
	public Set<String> getChildNodeTypes()
	{
		// Objects that are not locations fall back to the parent's child types.
		if (isLocation())
		{
			Set<String> types = new HashSet<String>();
			// The checks run in this order. A null or unknown subtype matches none of them and
			// returns an empty set, not the parent's types.
			if (isRoom())
			{
				// sub-objects allowed in a room are: person, user
				types.add(VapObject.PERSON_TYPE);
				types.add(VapObject.USER_TYPE);
			}
			else if (isBuilding())
			{
				// sub-objects allowed in a building are: location
				types.add(VapObject.LOCATION_TYPE);
			}
			else if (isSite())
			{
				// sub-objects allowed in a site are: location, department
				types.add(VapObject.LOCATION_TYPE);
				types.add(VapObject.DEPARTMENT_TYPE);
			}
			else if (isUnit())
			{
				// sub-objects allowed in a unit are: location, user, person
				types.add(VapObject.USER_TYPE);
				types.add(VapObject.LOCATION_TYPE);
				types.add(VapObject.PERSON_TYPE);
			}

			// Each call builds a new set, so a caller can change it without affecting other calls.
			return types;
			
		}
		else
		{
			return super.getChildNodeTypes();
		}
	}
}
