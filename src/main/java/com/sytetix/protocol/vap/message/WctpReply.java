package com.sytetix.protocol.vap.message;

/**
 * The user's reply to an alarm. Acknowledged by an {@link Ack}.
 */
public class WctpReply extends VapMessage
{
}
