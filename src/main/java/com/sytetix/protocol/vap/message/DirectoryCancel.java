package com.sytetix.protocol.vap.message;

/**
 * Pushed by the server when it ends a directory subscription.
 */
public class DirectoryCancel extends VapMessage
{
}
