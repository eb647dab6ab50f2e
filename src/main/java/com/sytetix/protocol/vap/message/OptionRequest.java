package com.sytetix.protocol.vap.message;

import com.sytetix.protocol.vap.datamodel.DirectoryObjectId;

/**
 * Asks for the options the server keeps for the user: the favorites and the personal contacts,
 * after adding or removing the favorite it names, if any. Answered by an {@link OptionResponse}.
 */
public class OptionRequest extends VapMessage
{
	private DirectoryObjectId add_favorite;
	private DirectoryObjectId remove_favorite;

	public OptionRequest()
	{
	}

	public OptionRequest(DirectoryObjectId addFavorite, DirectoryObjectId removeFavorite)
	{
		this.add_favorite = addFavorite;
		this.remove_favorite = removeFavorite;
	}

	public DirectoryObjectId getAddFavorite()		{	return add_favorite;	}
	public DirectoryObjectId getRemoveFavorite()	{	return remove_favorite;	}
}
