package com.sytetix.protocol.vap.message;

import com.sytetix.protocol.vap.datamodel.DirectoryObject;
import java.util.List;

/**
 * A page of directory search results: the query, the page's offset and whether more follow.
 */
public class SearchResponse extends VapMessage
{
	private String query;
	private int offset;
	private List<DirectoryObject> nodes;
	private boolean more;

	public SearchResponse()
	{
	}

	public SearchResponse(String query, int offset, List<DirectoryObject> nodes, boolean more)
	{
		this.query = query;
		this.offset = offset;
		this.nodes = nodes;
		this.more = more;
	}

	public String getQuery()	{	return query;	}
	public int getOffset()	{	return offset;	}
	public List<DirectoryObject> getNodes()	{	return nodes;	}
	public boolean hasMore()	{	return more;	}
}
