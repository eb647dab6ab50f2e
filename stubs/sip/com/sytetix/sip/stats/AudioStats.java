/*
 * Stand-in for the SIP stack (no audio): a plain replacement written from its callers in this
 * project. Only the members the project uses are here.
 */
package com.sytetix.sip.stats;

import java.io.Serializable;

/**
 * Audio figures of one call: the codec in use, the round-trip time in microseconds and one
 * {@link StreamStat} per direction.
 */
public class AudioStats implements Serializable
{
	private final String codec;
	private final MathStats rtt;
	private final StreamStat rx;
	private final StreamStat tx;

	public AudioStats(String codec, MathStats rtt, StreamStat rx, StreamStat tx)
	{
		this.codec= codec;
		this.rtt= rtt;
		this.rx= rx;
		this.tx= tx;
	}

	public String getCodec()		{	return codec;	}
	public MathStats getRtt()		{	return rtt;	}
	public StreamStat getRx()		{	return rx;	}
	public StreamStat getTx()		{	return tx;	}
}
