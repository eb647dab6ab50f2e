package com.sytetix.protocol.util;

/**
 * String helpers shared by the protocol classes.
 */
public class StringUtil
{
	public static boolean isNullOrEmpty(String s)
	{
		return s == null || s.isEmpty();
	}
}
