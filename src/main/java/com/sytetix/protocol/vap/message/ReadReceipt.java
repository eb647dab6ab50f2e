package com.sytetix.protocol.vap.message;

/**
 * Tells the server that the user read a message. Acknowledged by an {@link Ack}.
 */
public class ReadReceipt extends VapMessage
{
}
