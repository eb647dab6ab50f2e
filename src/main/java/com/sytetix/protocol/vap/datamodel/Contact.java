package com.sytetix.protocol.vap.datamodel;

/**
 * One of the user's personal contacts.
 */
public class Contact
{
	private String display_name;
	private String phone_num;

	public Contact()
	{
	}

	public Contact(String displayName, String phoneNum)
	{
		this.display_name = displayName;
		this.phone_num = phoneNum;
	}

	public String getDisplayName()	{	return display_name;	}
	public String getPhoneNum()	{	return phone_num;	}
}
