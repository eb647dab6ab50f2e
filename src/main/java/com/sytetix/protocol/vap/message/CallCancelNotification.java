package com.sytetix.protocol.vap.message;

/**
 * The caller of an announced call gave up before it was answered.
 */
public class CallCancelNotification extends VapMessage
{
	private String caller_uuid;
	private boolean timed_out;

	public CallCancelNotification()
	{
	}

	public CallCancelNotification(String callerUuid)
	{
		this.caller_uuid = callerUuid;
	}

	public String getCaller_uuid()	{	return caller_uuid;	}

	/** True when the call was given up because nobody answered in time, not by the caller. */
	public boolean isTimedOut()		{	return timed_out;	}
}
