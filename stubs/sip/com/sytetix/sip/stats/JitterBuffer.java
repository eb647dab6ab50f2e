/*
 * Stand-in for the SIP stack (no audio): a plain replacement written from its callers in this
 * project. Only the members the project uses are here.
 */
package com.sytetix.sip.stats;

import java.io.Serializable;

/**
 * The receiving jitter buffer of a call: its delays and its average burst, in milliseconds. The
 * field names are those of the call metrics the app logs as JSON.
 */
public class JitterBuffer implements Serializable
{
	private final int min_delay;
	private final int max_delay;
	private final int avg_delay;
	private final int avg_burst;
	private final int dev_delay;

	public JitterBuffer(int minDelay, int maxDelay, int avgDelay, int avgBurst, int devDelay)
	{
		this.min_delay= minDelay;
		this.max_delay= maxDelay;
		this.avg_delay= avgDelay;
		this.avg_burst= avgBurst;
		this.dev_delay= devDelay;
	}

	public int getMinDelay()	{	return min_delay;	}
	public int getMaxDelay()	{	return max_delay;	}
	public int getAvgDelay()	{	return avg_delay;	}
	public int getAvgBurst()	{	return avg_burst;	}
	public int getDevDelay()	{	return dev_delay;	}
}
