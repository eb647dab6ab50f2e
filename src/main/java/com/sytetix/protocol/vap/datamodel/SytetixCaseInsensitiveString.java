package com.sytetix.protocol.vap.datamodel;

import java.io.Serializable;
import java.util.Locale;

/**
 * A string, such as a user name, that equals another whatever the case of its letters. It prints
 * as it was given.
 */
public class SytetixCaseInsensitiveString implements Serializable
{
	private final String value;

	public SytetixCaseInsensitiveString(String value)
	{
		this.value = value;
	}

	@Override
	public boolean equals(Object o)
	{
		if (!(o instanceof SytetixCaseInsensitiveString)) return false;
		String other = ((SytetixCaseInsensitiveString)o).value;
		return value == null ? other == null : value.equalsIgnoreCase(other);
	}

	@Override
	public int hashCode()
	{
		return value == null ? 0 : value.toLowerCase(Locale.ROOT).hashCode();
	}

	@Override
	public String toString()
	{
		return value;
	}
}
