package com.sytetix.protocol.vap.message;

/**
 * Asks for the user's and the system's preferences; answered by a {@link PrefResponse}.
 */
public class PrefRequest extends VapMessage
{
}
