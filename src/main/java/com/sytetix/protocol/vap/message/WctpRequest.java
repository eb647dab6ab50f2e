package com.sytetix.protocol.vap.message;

/**
 * An alarm pushed by the server.
 */
public class WctpRequest extends VapMessage
{
}
