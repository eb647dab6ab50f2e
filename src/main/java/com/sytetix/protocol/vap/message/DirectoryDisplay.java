package com.sytetix.protocol.vap.message;

/**
 * Tells the server which directory object the user looked at (the display audit). Acknowledged by
 * an {@link Ack}.
 */
public class DirectoryDisplay extends VapMessage
{
}
