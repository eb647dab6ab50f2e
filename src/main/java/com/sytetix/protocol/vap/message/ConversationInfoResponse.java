package com.sytetix.protocol.vap.message;

/**
 * What the server knows of a conversation.
 */
public class ConversationInfoResponse extends VapMessage
{
}
