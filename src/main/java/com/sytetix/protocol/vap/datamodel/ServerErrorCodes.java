package com.sytetix.protocol.vap.datamodel;

/**
 * The error codes of {@link com.sytetix.protocol.vap.message.ErrorMessage} and the disconnect codes
 * of {@link com.sytetix.protocol.vap.message.ForcedDisconnect}.
 */
public class ServerErrorCodes
{
	public final static int BAD_REQUEST = 10400;
	public final static int INVALID_CREDENTIALS = 10401;
	public final static int INVALID_SESSION_TOKEN = 10402;
	public final static int NOT_LOGGED_IN = 10403;
	public final static int UNKNOWN_OBJECT = 10404;
	public final static int SESSION_EXPIRED = 10405;
	public final static int STATE_MISMATCH = 10406;
	public final static int SESSION_ALREADY_ACTIVE = 10407;
	/** disconnect: the user logged in on another device */
	public final static int LOGGED_IN_ELSEWHERE = 10409;

	/**
	 * True for the errors that make stored reconnection credentials useless, so the user has to
	 * log in again.
	 */
	public static boolean isReconnectErrorCode(int code)
	{
		return code == INVALID_SESSION_TOKEN || code == SESSION_EXPIRED || code == INVALID_CREDENTIALS;
	}
}
