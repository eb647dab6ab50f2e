/*
 * Stand-in for the SIP stack (no audio): a plain replacement written from its callers in this
 * project. Only the members the project uses are here.
 */
package com.sytetix.sip;

/**
 * One SIP account as given to {@link SIPAccountManager#addAccount}. The project only checks
 * whether there is one; its values are kept for the SIP stand-in itself.
 */
public class SIPAccountInfo
{
	private final String extension;
	private final String displayName;
	private final String sessionToken;

	SIPAccountInfo(String extension, String displayName, String sessionToken)
	{
		this.extension= extension;
		this.displayName= displayName;
		this.sessionToken= sessionToken;
	}

	String getExtension()		{	return extension;	}
	String getDisplayName()		{	return displayName;	}
	String getSessionToken()	{	return sessionToken;	}
}
