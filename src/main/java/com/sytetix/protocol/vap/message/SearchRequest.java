package com.sytetix.protocol.vap.message;

/**
 * Searches the directory by name, from the given offset of the results. Answered by a
 * {@link SearchResponse}.
 */
public class SearchRequest extends VapMessage
{
	private String query;
	private int offset;

	public SearchRequest()
	{
	}

	public SearchRequest(String query, int offset)
	{
		this.query = query;
		this.offset = offset;
	}

	public String getQuery()	{	return query;	}
	public int getOffset()	{	return offset;	}
}
