package com.sytetix.protocol.vap.message;

/**
 * The status of a chat message: the server's answer to a sent one, or a later change.
 */
public class ChatStatus extends VapMessage
{
}
