package com.sytetix.protocol.vap.message;

/**
 * The messages of a conversation.
 */
public class ChatHistoryResponse extends VapMessage
{
}
