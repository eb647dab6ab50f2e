package com.sytetix.protocol.vap.datamodel;

/**
 * A link into the electronic health record for a patient. Placeholders in braces, such as {MRN},
 * stand for the patient's external ids of that type.
 */
public class EhrPatientLink
{
	private int id;
	private String label;
	private String link;

	public int getId()	{	return id;	}
	public String getLabel()	{	return label;	}
	public String getLink()	{	return link;	}
}
