package com.sytetix.protocol.util;

import java.util.Collection;
import java.util.List;

/**
 * Collection helpers shared by the protocol classes.
 */
public class CollectionUtil
{
	public static boolean isNullOrEmpty(Collection<?> c)
	{
		return c == null || c.isEmpty();
	}

	/**
	 * Merges newItems into list: every element of list equal to a new item is removed and the new
	 * item is added once, so the list ends up holding each new item exactly once.
	 */
	public static <T> void replaceAllOccurrencesOf(List<T> list, Collection<? extends T> newItems)
	{
		if (isNullOrEmpty(newItems)) return;
		for (T item : newItems)
		{
			while (list.remove(item));
			list.add(item);
		}
	}
}
