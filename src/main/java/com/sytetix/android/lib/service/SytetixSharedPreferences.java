package com.sytetix.android.lib.service;

import android.content.Context;
import android.content.SharedPreferences;

import com.sytetix.protocol.vap.datamodel.LicensedCapabilities;

import java.util.Arrays;
import java.util.List;

/**
 * The app's and the service's settings, kept in one SharedPreferences file: the configuration
 * that auto-configuration fetched (the VAP server's address, the supported features), the device
 * management (MDM) values and the app's own state. {@link #init(Context)} runs before any use.
 */
public class SytetixSharedPreferences
{
	private final static String FILE = "sytetix_preferences";

	public final static String VAP_HOST = "vap_host";
	public final static String VAP_PORT = "vap_port";
	public final static String FEATURES = "features";
	private final static String MDM_SERVER_AUTOCONFIG = "mdm_server_autoconfig";
	private final static String AUTOCONFIG_HOST_PORT = "autoconfig_host_port";
	private final static String USE_AUTO_CONFIG = "use_auto_config";
	private final static String CLIENT_TYPE = "client_type";
	private final static String IS_RESTARTING = "is_restarting";

	private static SytetixSharedPreferences instance;

	private final SharedPreferences prefs;

	private SytetixSharedPreferences(Context context)
	{
		prefs = context.getApplicationContext().getSharedPreferences(FILE, Context.MODE_PRIVATE);
	}

	public static synchronized void init(Context context)
	{
		instance = new SytetixSharedPreferences(context);
	}

	public static synchronized SytetixSharedPreferences getInstance()
	{
		return instance;
	}

	public SharedPreferences getSharedPrefs()
	{
		return prefs;
	}

	public String getVapHost()
	{
		return prefs.getString(VAP_HOST, null);
	}

	public int getVapPort()
	{
		return prefs.getInt(VAP_PORT, 0);
	}

	/** True when the configuration lists the feature, by number. */
	public boolean isFeatureSupported(int feature)
	{
		List<String> features = Arrays.asList(prefs.getString(FEATURES, "").split(","));
		return features.contains(String.valueOf(feature));
	}

	public String getMdmServerAutoconfig()
	{
		return prefs.getString(MDM_SERVER_AUTOCONFIG, "");
	}

	public void setMdmServerAutoconfig(String address)
	{
		prefs.edit().putString(MDM_SERVER_AUTOCONFIG, address).apply();
	}

	/** The port of the auto-configuration endpoint, when its address names none. */
	public int getAutoconfigHostPort()
	{
		return prefs.getInt(AUTOCONFIG_HOST_PORT, 80);
	}

	public boolean shouldUseAutoConfig()
	{
		return prefs.getBoolean(USE_AUTO_CONFIG, true);
	}

	public LicensedCapabilities.ClientType getClientType()
	{
		return LicensedCapabilities.ClientType.valueOf(prefs.getString(CLIENT_TYPE, LicensedCapabilities.ClientType.SYTETIX_ONE.name()));
	}

	public boolean isRestarting()
	{
		return prefs.getBoolean(IS_RESTARTING, false);
	}

	public void setIsRestarting(boolean restarting)
	{
		prefs.edit().putBoolean(IS_RESTARTING, restarting).apply();
	}
}
