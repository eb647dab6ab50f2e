package com.sytetix.protocol.vap.message;

/**
 * The server's answer to a {@link DirectoryRequest}.
 */
public class DirectoryResponse extends VapMessage
{
}
