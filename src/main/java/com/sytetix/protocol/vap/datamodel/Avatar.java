package com.sytetix.protocol.vap.datamodel;

import java.io.Serializable;

/**
 * A user's picture: where it can be fetched.
 */
public class Avatar implements Serializable
{
	private String url;

	public String getUrl()	{	return url;	}
}
