/*
 * Stand-in for the SIP stack (no audio): a plain replacement written from its callers in this
 * project. Only the members the project uses are here.
 */
package com.sytetix.sip;

import java.util.logging.Logger;

/**
 * Keeps the SIP account in memory. There is at most one, the current account: adding an account
 * replaces the current one and registers it on the PBX through the client; removing clears it and
 * closes the client's line.
 */
public class SIPAccountManager
{
	private static Logger log= Logger.getLogger(SIPAccountManager.class.getName());

	private final SytetixSIPClient client;
	private SIPAccountInfo currentAccount;

	SIPAccountManager(SytetixSIPClient client)
	{
		this.client= client;
	}

	/**
	 * Returns the current account, or null when none has been added or it was removed.
	 */
	public synchronized SIPAccountInfo getCurrentAccInfo()
	{
		return currentAccount;
	}

	/**
	 * Removes the current account; does nothing when there is none.
	 */
	public void removeCurrentAccount()
	{
		synchronized (this)
		{
			if (currentAccount == null) return;
			log.info("Removing SIP account " + currentAccount.getExtension());
			currentAccount= null;
		}
		client.accountRemoved();
	}

	/**
	 * Makes the given account the current one, replacing any current account, and registers it on
	 * the PBX before returning.
	 *
	 * @param extension the user's phone extension, the account's SIP user
	 * @param username the user's login name
	 * @param displayName the name shown to the far end
	 * @param sessionToken the session token of the login, used as the account's credential
	 * @param flags further account options; the login passes 0 and the stand-in does not use them
	 */
	public void addAccount(String extension, String username, String displayName, String sessionToken, int flags)
	{
		SIPAccountInfo account= new SIPAccountInfo(extension, displayName, sessionToken);
		synchronized (this)
		{
			if (currentAccount != null)
			{
				log.info("Replacing SIP account " + currentAccount.getExtension());
			}
			currentAccount= account;
			log.info("Added SIP account " + extension);
		}
		client.accountAdded(account);
	}
}
