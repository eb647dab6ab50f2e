package com.sytetix.protocol.vap.message;

/**
 * Asks for the options the server offers the user. Answered by an {@link OptionResponse}.
 */
public class OptionRequest extends VapMessage
{
}
