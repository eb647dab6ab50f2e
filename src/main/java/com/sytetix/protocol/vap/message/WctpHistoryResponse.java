package com.sytetix.protocol.vap.message;

/**
 * The user's alarm history.
 */
public class WctpHistoryResponse extends VapMessage
{
}
