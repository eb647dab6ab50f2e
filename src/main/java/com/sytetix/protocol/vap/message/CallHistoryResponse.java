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
	// not on the wire: whether it answers a page request, rather than a delete or a read receipt
	private transient boolean page;

	public CallHistoryResponse()
	{
	}

	public CallHistoryResponse(List<CallHistoryEntry> calls)
	{
		this.calls = calls;
	}

	public List<CallHistoryEntry> getCalls()	{	return calls;	}
	public boolean isPage()	{	return page;	}
	public void setPage(boolean page)	{	this.page = page;	}
}
