package com.sytetix.protocol.vap;

import com.sytetix.protocol.vap.message.VapMessage;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Names of messages on the wire and protocol versions.
 */
public class ProtocolUtil
{
	private final static String MESSAGE_PACKAGE = VapMessage.class.getPackage().getName();

	/**
	 * The wire type of a message class: its simple name in snake_case, so LoginRequest is
	 * "login_request".
	 */
	public static String getMessageType(Class<?> messageClass)
	{
		return messageClass.getSimpleName().replaceAll("([a-z0-9])([A-Z])", "$1_$2").toLowerCase();
	}

	/**
	 * The message class of a wire type, or null when no message has that type.
	 */
	public static Class<? extends VapMessage> getMessageClass(String type)
	{
		if (type == null) return null;
		StringBuilder name = new StringBuilder(MESSAGE_PACKAGE).append('.');
		for (String word : type.split("_"))
		{
			if (word.isEmpty()) continue;
			name.append(Character.toUpperCase(word.charAt(0))).append(word.substring(1));
		}
		try
		{
			Class<?> c = Class.forName(name.toString());
			return VapMessage.class.isAssignableFrom(c) ? c.asSubclass(VapMessage.class) : null;
		}
		catch (ClassNotFoundException e)
		{
			return null;
		}
	}

	/**
	 * The numbers of a version such as "3.4.0-b12": major, minor and patch, a missing one 0.
	 */
	public static List<Integer> getVersion(String version)
	{
		List<Integer> v = new ArrayList<Integer>(Arrays.asList(0, 0, 0));
		if (version == null) return v;
		// the numbers before any suffix such as "-b12"
		String[] parts = version.replaceAll("[^0-9.].*$", "").split("\\.");
		for (int i = 0; i < 3 && i < parts.length; i++)
		{
			if (!parts[i].isEmpty()) v.set(i, Integer.parseInt(parts[i]));
		}
		return v;
	}

	/** The version as "major.minor.patch"; an unknown (null) version is "0.0.0". */
	public static String getVersionString(List<Integer> version)
	{
		List<Integer> v = version != null ? version : getVersion(null);
		return v.get(0) + "." + v.get(1) + "." + v.get(2);
	}

	/**
	 * True when version is older than other, comparing major, minor and patch numbers; an
	 * unknown (null) version is older than any.
	 */
	public static boolean isVersionSmaller(List<Integer> version, String other)
	{
		List<Integer> a = version != null ? version : getVersion(null), b = getVersion(other);
		for (int i = 0; i < 3; i++)
		{
			if (!a.get(i).equals(b.get(i))) return a.get(i) < b.get(i);
		}
		return false;
	}
}
