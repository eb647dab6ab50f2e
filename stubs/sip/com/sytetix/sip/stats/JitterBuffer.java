/*
 * Stand-in for the SIP stack (no audio): a plain replacement written from its callers in this
 * project. Only the members the project uses are here.
 */
package com.sytetix.sip.stats;

import java.io.Serializable;

/**
 * The receiving jitter buffer of a call: its delays and its average burst, in milliseconds.
 */
public class JitterBuffer implements Serializable
{
	private final int minDelay;
	private final int maxDelay;
	private final int avgDelay;
	private final int avgBurst;
	private final int devDelay;

	public JitterBuffer(int minDelay, int maxDelay, int avgDelay, int avgBurst, int devDelay)
	{
		this.minDelay= minDelay;
		this.maxDelay= maxDelay;
		this.avgDelay= avgDelay;
		this.avgBurst= avgBurst;
		this.devDelay= devDelay;
	}

	public int getMinDelay()	{	return minDelay;	}
	public int getMaxDelay()	{	return maxDelay;	}
	public int getAvgDelay()	{	return avgDelay;	}
	public int getAvgBurst()	{	return avgBurst;	}
	public int getDevDelay()	{	return devDelay;	}
}
