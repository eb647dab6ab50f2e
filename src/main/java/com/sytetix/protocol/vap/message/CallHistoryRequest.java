package com.sytetix.protocol.vap.message;

import java.util.List;

/**
 * Asks for a page of the user's call history: count entries, newest first, skipping the offset
 * newest ones. It may first delete entries by id, or mark the call with the given uuid and all
 * older ones read. Answered by a {@link CallHistoryResponse}.
 */
public class CallHistoryRequest extends VapMessage
{
	private int count;
	private int offset;
	private List<Integer> clear_entry_ids;
	private String read_call_uuid;

	public CallHistoryRequest()
	{
	}

	public CallHistoryRequest(int count, int offset)
	{
		this.count = count;
		this.offset = offset;
	}

	/** Deletes the entries, or marks the call and the older ones read, and asks for no page. */
	public CallHistoryRequest(List<Integer> clearEntryIds, String readCallUuid)
	{
		this.clear_entry_ids = clearEntryIds;
		this.read_call_uuid = readCallUuid;
	}

	public int getCount()	{	return count;	}
	public int getOffset()	{	return offset;	}
	public List<Integer> getClearEntryIds()	{	return clear_entry_ids;	}
	public String getReadCallUuid()	{	return read_call_uuid;	}
}
