package com.sytetix.protocol.vap.message;

/**
 * Searches the directory. Answered by a {@link SearchResponse}.
 */
public class SearchRequest extends VapMessage
{
}
