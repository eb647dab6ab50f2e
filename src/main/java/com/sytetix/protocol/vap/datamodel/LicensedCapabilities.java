package com.sytetix.protocol.vap.datamodel;

/**
 * What a user's licence covers.
 */
public class LicensedCapabilities
{
	/** The kind of client a user is licensed for. */
	public enum ClientType
	{
		SYTETIX_ONE,
		SYTETIX_ME,
		SYTETIX_MESSENGER
	}
}
