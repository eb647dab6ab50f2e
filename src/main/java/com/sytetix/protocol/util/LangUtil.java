package com.sytetix.protocol.util;

/**
 * Null-safe comparisons.
 */
public class LangUtil
{
	/** True when both are null or both are equal. */
	public static boolean safeEquals(Object a, Object b)
	{
		return a == null ? b == null : a.equals(b);
	}

	/** True only when both are non-null and equal. */
	public static boolean safeEqualsNotNull(Object a, Object b)
	{
		return a != null && a.equals(b);
	}
}
