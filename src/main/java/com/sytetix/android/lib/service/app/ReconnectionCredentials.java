package com.sytetix.android.lib.service.app;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * What logs the user in again without a password: stored after a login, used to resume the
 * session when the app starts again, cleared on logout and when the server refuses them.
 */
public class ReconnectionCredentials
{
	private final static String FILE = "sytetix_reconnection_credentials";

	public final String userName;
	public final String domain;
	public final String sessionToken;
	public final String pin;

	public ReconnectionCredentials(String userName, String domain, String sessionToken, String pin)
	{
		this.userName = userName;
		this.domain = domain;
		this.sessionToken = sessionToken;
		this.pin = pin;
	}

	private static SharedPreferences prefs(Context context)
	{
		return context.getApplicationContext().getSharedPreferences(FILE, Context.MODE_PRIVATE);
	}

	public static void storeCredentials(Context context, ReconnectionCredentials creds)
	{
		prefs(context).edit()
				.putString("user_name", creds.userName)
				.putString("domain", creds.domain)
				.putString("session_token", creds.sessionToken)
				.putString("pin", creds.pin)
				.apply();
	}

	public static boolean existCredentials(Context context)
	{
		return prefs(context).getString("session_token", null) != null;
	}

	/** The stored credentials, or null when there are none. */
	public static ReconnectionCredentials retrieveCredentials(Context context)
	{
		SharedPreferences p = prefs(context);
		if (p.getString("session_token", null) == null) return null;
		return new ReconnectionCredentials(p.getString("user_name", null), p.getString("domain", null),
				p.getString("session_token", null), p.getString("pin", null));
	}

	public static void clearCredentials(Context context)
	{
		prefs(context).edit().clear().apply();
	}
}
