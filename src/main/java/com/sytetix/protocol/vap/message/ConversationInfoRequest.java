package com.sytetix.protocol.vap.message;

/**
 * Asks about a conversation. Answered by a {@link ConversationInfoResponse}.
 */
public class ConversationInfoRequest extends VapMessage
{
}
