package com.sytetix.protocol.vap.datamodel;

import java.io.Serializable;

/**
 * One of the user's personal contacts; the screens pass it on to each other.
 */
public class Contact implements Serializable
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
