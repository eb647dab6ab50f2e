/*
 * Person extends Location with a family name, given name, date of birth, gender, external ids and
 * child ids. The constructors and reset(Person) all pass through the six-argument reset, which
 * copies non-empty lists into new ArrayLists. isInVirtualRoom decides from the first child id
 * alone. appendFieldsToString adds the person fields to the printout and masks both names.
 */
package com.sytetix.protocol.vap.datamodel;

import com.sytetix.protocol.util.CollectionUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * A person directory object with family and given name, gender, date of birth,
 * external ids and children ids.
 */
public class Person extends Location
{
	public final static String PATIENT_SUBTYPE = "patient";


	private String family_name;
	private String given_name;
	private Date dob;
	private String gender;
	private List<ExternalId> external_ids;
	private List<DirectoryObjectId> children_ids;


	public Person(String familyName, String givenName, Date dob, String gender, List<ExternalId> ids, List<DirectoryObjectId> childrenIds)
	{
		super();
		reset(familyName, givenName, dob, gender, ids, childrenIds);
	}

	public Person(DirectoryObjectId objId)
	{
		super(objId);
		reset(null, null, null, null, null, null);
	}

	public Person()
	{
		// With every argument null, this reaches the no-argument Location constructor, so the
		// subtype starts as null.
		this(null, null, null, null, null, null);
	}


	public void reset(Person p)
	{
		// Base fields from p are set first, then the person fields, then the subtype and children.
		// The fourth argument is always null and is not taken from p.
		super.reset(p.getObjId(), p.getDisplayName(), p.getParent(), null, p.getAvailableCount(), p.getBusyCount(), p.getPrev(), p.getCurrent(), p.getNext());
		reset(p.getFamilyName(), p.getGivenName(), p.getDob(), p.getGender(), p.getExternalIds(), p.getChildrenIds());
		setSubtype(p.getSubtype());
		setChildren(p.getChildren());
	}

	public void reset(String familyName, String givenName, Date dob, String gender, List<ExternalId> ids, List<DirectoryObjectId> childrenIds)
	{
		this.family_name = familyName;
		this.given_name = givenName;
		this.dob = dob;
		this.gender = gender;
		// A null or empty list is taken as it is, so reset(Person) from a person without ids keeps
		// none of the old ones.
		this.children_ids = childrenIds;
		this.external_ids = ids;
		// A non-empty list is copied, so later changes to the caller's list do not reach this
		// person.
		if (!CollectionUtil.isNullOrEmpty(childrenIds))
		{
			this.children_ids = new ArrayList<DirectoryObjectId>(childrenIds);
		}
		if (!CollectionUtil.isNullOrEmpty(ids))
		{
			external_ids = new ArrayList<ExternalId>(ids);
		}
	}


	public String getFamilyName()					{	return family_name;	}
	public void setFamilyName(String familyName)	{	this.family_name = familyName;	}

	public String getGivenName()					{	return given_name;	}
	public void setGivenName(String givenName)		{	this.given_name = givenName;	}

	public Date getDob()							{	return dob;	}
	public void setDob(Date dob)					{	this.dob = dob; }

	public String getGender()						{	return gender;	}
	public void setGender(String gender)			{	this.gender = gender; }

	public List<ExternalId> getExternalIds()		{	return external_ids;	}
	/**
	 * Unlike reset, this setter keeps the caller's list itself and makes no copy.
	 */
	public void setExternalIds(List<ExternalId> ids){	this.external_ids = ids;	}
	public void addExternalIds(List<ExternalId> newIds) 
	{
		// The list is created here when null, so the replace call always has a list to work on.
		if (external_ids == null) external_ids = new ArrayList<ExternalId>();
		CollectionUtil.replaceAllOccurrencesOf(external_ids, newIds);
	}

	/**
	 * This uses the same case-insensitive, null-safe subtype check as the Location predicates.
	 */
	public boolean isPatient()		{	return isSubtype(Person.PATIENT_SUBTYPE);		}

	public List<DirectoryObjectId> getChildrenIds()	{	return children_ids;	}
	public void setChildrenIds(List<DirectoryObjectId> children_ids)	{	this.children_ids = children_ids;	}



	/**
	 * @return true if the {@link #children_ids} list is null or empty or the first entry in that list has a null id (id field of 
	 * {@link DirectoryObjectId}. Otherwise, returns false.
	 */
	public boolean isInVirtualRoom()
	{
		// Only the first entry is examined. For example, a list whose first id is null and whose
		// second id is "7" gives true, and the reverse order gives false.
		return (CollectionUtil.isNullOrEmpty(children_ids)) ? true : children_ids.get(0).getId() == null;
	}


	@Override
	protected void appendFieldsToString(StringBuffer buf)
	{
		super.appendFieldsToString(buf);
		if (VapDataType.abridgePrintouts) return;
		// Person fields are printed only when isPerson holds. Both names are always masked, while
		// dob, gender and the id lists print as they are.
		if (isPerson())
		{
			buf.append("  family_name: ").append("[redacted]").append("\n");
			buf.append("  given_name: ").append("[redacted]").append("\n");
			buf.append("  dob: ").append(dob).append("\n");
			buf.append("  gender: ").append(gender).append("\n"); 
			buf.append("  children_ids: ").append(children_ids).append("\n");
			buf.append("  external_ids: ").append(external_ids).append("\n");
		}
	}
}
