package com.sytetix.protocol.vap.message;

/**
 * The server's acknowledgement of a request; its msg_key is the request's.
 */
public class Ack extends VapMessage
{
}
