package com.sytetix.protocol.vap.message;

/**
 * Asks for the messages of a conversation. Answered by a {@link ChatHistoryResponse}.
 */
public class ChatHistoryRequest extends VapMessage
{
}
