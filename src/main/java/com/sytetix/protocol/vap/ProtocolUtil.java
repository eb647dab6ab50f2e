package com.sytetix.protocol.vap;

import com.sytetix.protocol.vap.message.VapMessage;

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
	 * The "major.minor.patch" part of a version, so "3.4.0-b12" gives "3.4.0". Missing parts
	 * count as 0, and a null version gives "0.0.0".
	 */
	public static String getVersionString(String version)
	{
		int[] v = parse(version);
		return v[0] + "." + v[1] + "." + v[2];
	}

	/**
	 * True when version is older than other, comparing major, minor and patch numbers.
	 */
	public static boolean isVersionSmaller(String version, String other)
	{
		int[] a = parse(version), b = parse(other);
		for (int i = 0; i < 3; i++)
		{
			if (a[i] != b[i]) return a[i] < b[i];
		}
		return false;
	}

	private static int[] parse(String version)
	{
		int[] v = new int[3];
		if (version == null) return v;
		// the numbers before any suffix such as "-b12"
		String[] parts = version.replaceAll("[^0-9.].*$", "").split("\\.");
		for (int i = 0; i < 3 && i < parts.length; i++)
		{
			if (!parts[i].isEmpty()) v[i] = Integer.parseInt(parts[i]);
		}
		return v;
	}
}
