package com.sytetix.protocol.vap.message;

/**
 * The status of an alarm: pushed by the server, or sent by the client as a read receipt
 * (acknowledged by an {@link Ack}).
 */
public class WctpStatus extends VapMessage
{
}
