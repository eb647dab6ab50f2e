package com.sytetix.protocol.vap.message;

/**
 * Ends the subscriptions to directory objects. Acknowledged by an {@link Ack}.
 */
public class DirectoryUnsubscribe extends VapMessage
{
}
