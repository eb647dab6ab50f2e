package com.sytetix.protocol.vap.datamodel;

/**
 * One of the user's personal contacts.
 */
public class Contact
{
}
