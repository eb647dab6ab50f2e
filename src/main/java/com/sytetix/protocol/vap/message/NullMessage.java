package com.sytetix.protocol.vap.message;

/**
 * Stands for "no message": the send type of a receive-only listener and the reply type of a
 * request that gets none.
 */
public class NullMessage extends VapMessage
{
}
