package com.sytetix.protocol.vap.message;

import java.util.List;

/**
 * The user's alarm history: the alarms the server still holds for the user and the statuses they
 * have reached so far.
 */
public class WctpHistoryResponse extends VapMessage
{
	private List<WctpRequest> requests;
	private List<WctpStatus> statuses;

	public WctpHistoryResponse()
	{
	}

	public WctpHistoryResponse(List<WctpRequest> requests, List<WctpStatus> statuses)
	{
		this.requests = requests;
		this.statuses = statuses;
	}

	public List<WctpRequest> getRequests()	{	return requests;	}
	public List<WctpStatus> getStatuses()	{	return statuses;	}
}
