package com.sytetix.protocol.vap.message;

/**
 * Ends the session; acknowledged by an {@link Ack}.
 */
public class LogoutRequest extends VapMessage
{
}
