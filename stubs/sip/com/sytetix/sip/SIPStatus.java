/*
 * Stand-in for the SIP stack (no audio): a plain replacement written from its callers in this
 * project. Only the members the project uses are here.
 */
package com.sytetix.sip;

/**
 * Status codes of the SIP stack that are not SIP responses. Their codes lie outside the SIP
 * response range (100-699), so they never meet a code the far end sends.
 */
public enum SIPStatus
{
	/** The stack could not place the call at all. */
	SIP_MAKE_CALL_ERROR(1000);

	private final int code;

	SIPStatus(int code)
	{
		this.code= code;
	}

	public int getCode()	{	return code;	}
}
