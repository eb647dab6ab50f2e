package com.sytetix.protocol.vap.message;

import com.sytetix.protocol.vap.datamodel.ServerErrorCodes;

/**
 * Continues the session of the given token on a new connection after the old one was lost.
 * Acknowledged by an {@link Ack}.
 */
public class ContinueRequest extends VapMessage
{
	/** What an error in answer to a continue request asks of the client. */
	public enum ErrorClass
	{
		/** the session is gone: disconnect */
		FATAL,
		/** the session continues but the client's state is stale: synchronize again */
		STATE_MISMATCH,
		/** nothing to do */
		IGNORE,
		/** any other error: report it */
		REPORT
	}

	private String session_token;

	public ContinueRequest()
	{
	}

	public ContinueRequest(String sessionToken)
	{
		this.session_token = sessionToken;
	}

	public String getSessionToken()	{	return session_token;	}

	public static ErrorClass getErrorClass(ErrorMessage m)
	{
		Integer code = m.getErrorCode();
		if (code == null) return ErrorClass.REPORT;
		switch (code)
		{
			case ServerErrorCodes.INVALID_SESSION_TOKEN:
			case ServerErrorCodes.SESSION_EXPIRED:
				return ErrorClass.FATAL;
			case ServerErrorCodes.STATE_MISMATCH:
				return ErrorClass.STATE_MISMATCH;
			case ServerErrorCodes.SESSION_ALREADY_ACTIVE:
				return ErrorClass.IGNORE;
			default:
				return ErrorClass.REPORT;
		}
	}
}
