package com.sytetix.protocol.vap.message;

import com.sytetix.protocol.vap.datamodel.DirectoryObject;

/**
 * Pushed by the server when a subscribed object leaves the directory or its parent: the object and
 * where it was removed from.
 */
public class DirectoryRemove extends VapMessage
{
	private DirectoryObject node;
	private DirectoryObject removed_from;

	public DirectoryRemove()
	{
	}

	public DirectoryRemove(DirectoryObject node, DirectoryObject removedFrom)
	{
		this.node = node;
		this.removed_from = removedFrom;
	}

	public DirectoryObject getNode()	{	return node;	}
	public DirectoryObject getRemovedFrom()	{	return removed_from;	}
}
