package com.sytetix.protocol.vap.message;

/**
 * Announces an incoming call: who calls, by directory id when the caller is a user, with name and
 * number, and the call's uuid.
 */
public class CallNotification extends VapMessage
{
	private String caller_id;
	private String caller_name;
	private String caller_number;
	private String caller_uuid;

	public CallNotification()
	{
	}

	public CallNotification(String callerId, String callerName, String callerNumber, String callerUuid)
	{
		this.caller_id = callerId;
		this.caller_name = callerName;
		this.caller_number = callerNumber;
		this.caller_uuid = callerUuid;
	}

	public CallNotification(CallNotification other)
	{
		this(other.caller_id, other.caller_name, other.caller_number, other.caller_uuid);
		setMsgKey(other.getMsgKey());
	}

	public String getCallerId()	{	return caller_id;	}
	public String getCallerName()	{	return caller_name;	}
	public String getCallerNumber()	{	return caller_number;	}
	public String getCallerUuid()	{	return caller_uuid;	}
}
