package com.sytetix.protocol.vap.message;

/**
 * Pushed by the server when something the client shows has changed and should be fetched again.
 */
public class BumpNotification extends VapMessage
{
}
