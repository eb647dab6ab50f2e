/*
 * Stand-in for the SIP stack (no audio): a plain replacement written from its callers in this
 * project. Only the members the project uses are here.
 */
package com.sytetix.sip;

import java.util.logging.Logger;

/**
 * The SIP client that the service owns. So far it only holds the SIP account of the logged-in
 * user; call handling is not part of it yet.
 */
public class SytetixSIPClient
{
	private static Logger log= Logger.getLogger(SytetixSIPClient.class.getName());

	private final SIPAccountManager accountManager;

	public SytetixSIPClient()
	{
		this.accountManager= new SIPAccountManager();
		log.fine("SIP client created");
	}

	public SIPAccountManager getAccountManager()	{	return accountManager;	}
}
