package com.sytetix.protocol.vap.message;

import com.sytetix.protocol.vap.datamodel.CallHistoryEntry;

import java.util.List;

/**
 * A page of the user's call history, newest first. A page shorter than the count asked for is the
 * last one.
 */
public class CallHistoryResponse extends VapMessage
{
	private List<CallHistoryEntry> calls;

	public CallHistoryResponse()
	{
	}

	public CallHistoryResponse(List<CallHistoryEntry> calls)
	{
		this.calls = calls;
	}

	public List<CallHistoryEntry> getCalls()	{	return calls;	}
}
