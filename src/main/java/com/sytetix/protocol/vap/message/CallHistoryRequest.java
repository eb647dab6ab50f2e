package com.sytetix.protocol.vap.message;

/**
 * Asks for a page of the user's call history. Answered by a {@link CallHistoryResponse}.
 */
public class CallHistoryRequest extends VapMessage
{
}
