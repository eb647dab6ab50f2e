/*
 * Stand-in for the SIP stack (no audio): a plain replacement written from its callers in this
 * project. Only the members the project uses are here.
 */
package com.sytetix.sip;

/**
 * The DTMF digits a call can send or receive. TONE_S is the star key and TONE_P the pound key.
 */
public enum DTMF
{
	TONE_0,
	TONE_1,
	TONE_2,
	TONE_3,
	TONE_4,
	TONE_5,
	TONE_6,
	TONE_7,
	TONE_8,
	TONE_9,
	TONE_S,
	TONE_P,
	TONE_A,
	TONE_B,
	TONE_C,
	TONE_D
}
