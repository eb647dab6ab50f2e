package com.sytetix.protocol.vap.message;

/**
 * Pushed by the server when a subscribed object leaves the directory or its parent.
 */
public class DirectoryRemove extends VapMessage
{
}
