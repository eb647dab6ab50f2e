package com.sytetix.protocol.util;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * String helpers shared by the protocol classes.
 */
public class StringUtil
{
	public static boolean isNullOrEmpty(String s)
	{
		return s == null || s.isEmpty();
	}

	/** A new mutable set holding the given strings. */
	public static Set<String> getSetFromStrings(String... strings)
	{
		return new HashSet<String>(Arrays.asList(strings));
	}
}
