package com.sytetix.protocol.vap.message;

import com.sytetix.protocol.vap.datamodel.Contact;

/**
 * Adds a personal contact for the user. Acknowledged by an {@link Ack}.
 */
public class AddContactRequest extends VapMessage
{
	private Contact contact;

	public AddContactRequest()
	{
	}

	public AddContactRequest(Contact contact)
	{
		this.contact = contact;
	}

	public Contact getContact()	{	return contact;	}
}
