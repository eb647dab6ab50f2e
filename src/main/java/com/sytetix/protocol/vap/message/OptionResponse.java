package com.sytetix.protocol.vap.message;

/**
 * The options the server offers the user.
 */
public class OptionResponse extends VapMessage
{
}
