package com.sytetix.protocol.vap.datamodel;

import java.io.Serializable;
import java.util.Objects;

/**
 * An id that another system (an EHR, for example) gives a directory object, with that id's type.
 */
public class ExternalId implements Serializable
{
	private String type;
	private String id;

	public ExternalId()
	{
	}

	public ExternalId(String type, String id)
	{
		this.type = type;
		this.id = id;
	}

	public String getType()	{	return type;	}
	public String getId()	{	return id;	}

	@Override
	public boolean equals(Object o)
	{
		return o instanceof ExternalId && Objects.equals(type, ((ExternalId)o).type) && Objects.equals(id, ((ExternalId)o).id);
	}

	@Override
	public int hashCode()
	{
		return Objects.hash(type, id);
	}

	@Override
	public String toString()
	{
		return type + ":" + id;
	}
}
