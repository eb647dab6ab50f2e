package com.sytetix.protocol.vap.datamodel;

/**
 * What the server needs to wake the client through a push service; this client sends none.
 */
public class PushData
{
}
