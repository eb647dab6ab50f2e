/*
 * Stand-in for the SIP stack (no audio): a plain replacement written from its callers in this
 * project. Only the members the project uses are here.
 */
package com.sytetix.sip.stats;

import java.io.Serializable;

/**
 * Figures of one direction (receive or transmit) of a call's audio stream. The loss type is null
 * when the stack has not classified the losses.
 */
public class StreamStat implements Serializable
{
	private final int numPackets;
	/** In bytes. */
	private final long totalSize;
	private final int discarded;
	private final int lost;
	private final LossType lossType;
	private final MathStats lossPeriod;
	private final MathStats jitter;

	public StreamStat(int numPackets, long totalSize, int discarded, int lost, LossType lossType,
			MathStats lossPeriod, MathStats jitter)
	{
		this.numPackets= numPackets;
		this.totalSize= totalSize;
		this.discarded= discarded;
		this.lost= lost;
		this.lossType= lossType;
		this.lossPeriod= lossPeriod;
		this.jitter= jitter;
	}

	public int getNumPackets()			{	return numPackets;	}
	public long getTotalSize()			{	return totalSize;	}
	public int getDiscarded()			{	return discarded;	}
	public int getLost()				{	return lost;	}
	public LossType getLossType()		{	return lossType;	}
	public MathStats getLossPeriod()	{	return lossPeriod;	}
	public MathStats getJitter()		{	return jitter;	}
}
