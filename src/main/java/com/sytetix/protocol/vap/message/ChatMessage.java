package com.sytetix.protocol.vap.message;

/**
 * A chat message, sent by the client (answered by a {@link ChatStatus}) or pushed by the server.
 */
public class ChatMessage extends VapMessage
{
}
