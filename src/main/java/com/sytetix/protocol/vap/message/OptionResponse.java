package com.sytetix.protocol.vap.message;

import com.sytetix.protocol.vap.datamodel.Contact;
import com.sytetix.protocol.vap.datamodel.User;

import java.util.List;

/**
 * The options the server keeps for the user: the favorite users and the personal contacts.
 */
public class OptionResponse extends VapMessage
{
	private List<User> favorites;
	private List<Contact> contacts;

	public OptionResponse()
	{
	}

	public OptionResponse(List<User> favorites, List<Contact> contacts)
	{
		this.favorites = favorites;
		this.contacts = contacts;
	}

	public List<User> getFavorites()		{	return favorites;	}
	public List<Contact> getContacts()		{	return contacts;	}
}
