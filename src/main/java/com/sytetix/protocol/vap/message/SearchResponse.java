package com.sytetix.protocol.vap.message;

/**
 * A page of directory search results.
 */
public class SearchResponse extends VapMessage
{
}
