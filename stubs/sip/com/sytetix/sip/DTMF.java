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
	TONE_0('0'),
	TONE_1('1'),
	TONE_2('2'),
	TONE_3('3'),
	TONE_4('4'),
	TONE_5('5'),
	TONE_6('6'),
	TONE_7('7'),
	TONE_8('8'),
	TONE_9('9'),
	TONE_S('*'),
	TONE_P('#'),
	TONE_A('A'),
	TONE_B('B'),
	TONE_C('C'),
	TONE_D('D');

	private final char digit;

	DTMF(char digit)
	{
		this.digit= digit;
	}

	/** The key as dialled: 0-9, *, # or A-D. */
	public char getDigit()	{	return digit;	}

	/**
	 * The tone of a dialled key (0-9, *, #, A-D, a-d); null for any other character.
	 */
	public static DTMF fromDigit(char digit)
	{
		char d= Character.toUpperCase(digit);
		for (DTMF tone : values())
		{
			if (tone.digit == d) return tone;
		}
		return null;
	}
}
