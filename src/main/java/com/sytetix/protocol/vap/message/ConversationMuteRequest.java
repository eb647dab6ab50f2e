package com.sytetix.protocol.vap.message;

/**
 * Mutes or unmutes a conversation. Acknowledged by an {@link Ack}.
 */
public class ConversationMuteRequest extends VapMessage
{
}
