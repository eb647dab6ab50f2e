/*
 * Stand-in for the SIP stack (no audio): a plain replacement written from its callers in this
 * project. Only the members the project uses are here.
 */
package com.sytetix.sip.stats;

import java.io.Serializable;

/**
 * How the losses of a stream look: in bursts, at random, both or neither.
 */
public class LossType implements Serializable
{
	private final boolean burst;
	private final boolean random;

	public LossType(boolean burst, boolean random)
	{
		this.burst= burst;
		this.random= random;
	}

	public boolean getBurst()	{	return burst;	}
	public boolean getRandom()	{	return random;	}
}
