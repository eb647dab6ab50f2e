/*
 * Stand-in for the SIP stack (no audio): a plain replacement written from its callers in this
 * project. Only the members the project uses are here.
 */
package com.sytetix.sip.stats;

import java.io.Serializable;

/**
 * Running figures of one measured quantity (round-trip time, loss period, jitter): how many
 * samples were taken, the smallest, largest and last sample and their average.
 */
public class MathStats implements Serializable
{
	private final int total;
	private final int min;
	private final int max;
	private final int last;
	private final int avg;

	public MathStats(int total, int min, int max, int last, int avg)
	{
		this.total= total;
		this.min= min;
		this.max= max;
		this.last= last;
		this.avg= avg;
	}

	public int getTotal()	{	return total;	}
	public int getMin()		{	return min;	}
	public int getMax()		{	return max;	}
	public int getLast()	{	return last;	}
	public int getAvg()		{	return avg;	}
}
