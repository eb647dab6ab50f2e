/*
 * Stand-in for the SIP stack (no audio): a plain replacement written from its callers in this
 * project. Only the members the project uses are here.
 */
package com.sytetix.sip;

import com.sytetix.sip.stats.AudioStats;
import com.sytetix.sip.stats.JitterBuffer;

/**
 * What the SIP client reports about one call to its {@link SytetixSIPClient.CallListener}. Besides
 * its type and call id it carries what that type needs: the SIP code and reason of
 * {@link Type#ERROR} and {@link Type#TRANSFER_ERROR}, the digit of {@link Type#DTMF_RECEIVED}, and
 * the peer, encryption and figures of {@link Type#STATS}.
 */
public class SIPCallEvent
{
	public enum Type
	{
		/** The call was placed or answered; its id, with the server's uuid, is known from here on. */
		STARTED,
		/** The far end is ringing. */
		RINGING,
		/** The far end answered, or the answered call is connected. */
		ESTABLISHED,
		/** The call went on hold: the requested hold was confirmed, or the far end held it. */
		HELD,
		/** The call came off hold: the requested resume was confirmed, or the far end resumed it. */
		RESUMED,
		/** The call ended: either side hung up. */
		HUNG_UP,
		/** The call, or a hold or resume of it, failed. */
		ERROR,
		/** The far end pressed a key. */
		DTMF_RECEIVED,
		/** The call was handed to the transfer target; it is over for this side. */
		TRANSFERRED,
		/** The transfer failed; the call goes on. */
		TRANSFER_ERROR,
		/** The call's audio figures, as asked for. */
		STATS,
		/** The call's stream went down: no audio comes from the far end. */
		STREAM_DOWN,
		/** The call's stream came back up. */
		STREAM_UP
	}

	private final Type type;
	private final SIPCallId callId;
	private Integer code;
	private String reason;
	private boolean mediaUpdate;
	private DTMF dtmf;
	private String peer;
	private AudioStats stats;
	private boolean encrypted;
	private JitterBuffer jitterBuffer;

	SIPCallEvent(Type type, SIPCallId callId)
	{
		this.type= type;
		this.callId= callId;
	}

	public Type getType()			{	return type;	}
	public SIPCallId getCallId()	{	return callId;	}

	/** The SIP status of an error, or a {@link SIPStatus} code when the stack itself failed. */
	public Integer getCode()		{	return code;	}
	public String getReason()		{	return reason;	}

	/** Whether the error is the failure of a hold or resume rather than of the call. */
	public boolean isMediaUpdate()	{	return mediaUpdate;	}

	public DTMF getDtmf()			{	return dtmf;	}

	/** The address the call's audio would go to. */
	public String getPeer()			{	return peer;	}
	public AudioStats getStats()	{	return stats;	}
	/** Whether the call's audio is encrypted. */
	public boolean isEncrypted()	{	return encrypted;	}
	public JitterBuffer getJitterBuffer()	{	return jitterBuffer;	}

	SIPCallEvent error(int code, String reason, boolean mediaUpdate)
	{
		this.code= code;
		this.reason= reason;
		this.mediaUpdate= mediaUpdate;
		return this;
	}

	SIPCallEvent dtmf(DTMF dtmf)
	{
		this.dtmf= dtmf;
		return this;
	}

	SIPCallEvent stats(String peer, boolean encrypted, AudioStats stats, JitterBuffer jitterBuffer)
	{
		this.peer= peer;
		this.encrypted= encrypted;
		this.stats= stats;
		this.jitterBuffer= jitterBuffer;
		return this;
	}
}
