package com.sytetix.protocol.vap.message;

/**
 * Asks for the user's alarm history. Answered by a {@link WctpHistoryResponse}.
 */
public class WctpHistoryRequest extends VapMessage
{
}
