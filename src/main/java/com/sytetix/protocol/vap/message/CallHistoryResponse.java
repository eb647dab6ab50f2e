package com.sytetix.protocol.vap.message;

/**
 * A page of the user's call history.
 */
public class CallHistoryResponse extends VapMessage
{
}
