package com.sytetix.android.lib.service;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;

import com.sytetix.protocol.vap.datamodel.LicensedCapabilities;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The app's and the service's settings, kept in one SharedPreferences file: the configuration
 * that auto-configuration fetched (the VAP server's address, the supported features), the device
 * management (MDM) values and the app's own state. {@link #init(Context)} runs before any use.
 */
public class SytetixSharedPreferences
{
	private final static String FILE = "sytetix_preferences";
	private final static String COPY_FILE = "sytetix_preferences_copy";

	public final static String VAP_HOST = "vap_host";
	public final static String VAP_PORT = "vap_port";
	public final static String FEATURES = "features";
	private final static String MDM_SERVER_AUTOCONFIG = "mdm_server_autoconfig";
	private final static String AUTOCONFIG_HOST = "autoconfig_host";
	private final static String AUTOCONFIG_HOST_PORT = "autoconfig_host_port";
	/** How the configuration was last set: by MDM, by a link, on the configuration screen, ... */
	public final static String CONFIGURATION_TYPE = "com.sytetix.android.me.configuration_type";
	private final static String USE_AUTO_CONFIG = "use_auto_config";
	private final static String CLIENT_TYPE = "client_type";
	private final static String IS_RESTARTING = "is_restarting";

	private static SytetixSharedPreferences instance;

	private final SharedPreferences prefs;
	private boolean releaseBuild = true;

	private SytetixSharedPreferences(Context context)
	{
		this(context.getApplicationContext().getSharedPreferences(FILE, Context.MODE_PRIVATE));
	}

	private SytetixSharedPreferences(SharedPreferences prefs)
	{
		this.prefs = prefs;
	}

	public static synchronized void init(Context context)
	{
		instance = new SytetixSharedPreferences(context);
		instance.releaseBuild = (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) == 0;
	}

	public static synchronized SytetixSharedPreferences getInstance()
	{
		return instance;
	}

	public SharedPreferences getSharedPrefs()
	{
		return prefs;
	}

	/** False for a debuggable build of the app. */
	public boolean isReleaseBuild()
	{
		return releaseBuild;
	}

	/**
	 * The settings as they are now, copied into a file of their own, to compare with after a
	 * configuration changed them. There is one such copy: the next copy overwrites it.
	 */
	@SuppressWarnings("unchecked")
	public SytetixSharedPreferences copy(Context context)
	{
		SharedPreferences copy = context.getApplicationContext().getSharedPreferences(COPY_FILE, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = copy.edit().clear();
		for (Map.Entry<String, ?> entry : prefs.getAll().entrySet())
		{
			Object value = entry.getValue();
			if (value instanceof String) editor.putString(entry.getKey(), (String)value);
			else if (value instanceof Integer) editor.putInt(entry.getKey(), (Integer)value);
			else if (value instanceof Boolean) editor.putBoolean(entry.getKey(), (Boolean)value);
			else if (value instanceof Long) editor.putLong(entry.getKey(), (Long)value);
			else if (value instanceof Float) editor.putFloat(entry.getKey(), (Float)value);
			else if (value instanceof Set) editor.putStringSet(entry.getKey(), (Set<String>)value);
		}
		editor.apply();
		return new SytetixSharedPreferences(copy);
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

	/** The auto-configuration endpoint last set other than by MDM ("host" or "host:port"). */
	public String getAutoconfigHost()
	{
		return prefs.getString(AUTOCONFIG_HOST, "");
	}

	public void setAutoconfigHost(String address)
	{
		prefs.edit().putString(AUTOCONFIG_HOST, address).apply();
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

	/** False while the VAP server was set by hand (a CONFIG link) rather than auto-configured. */
	public void setUseAutoConfig(boolean useAutoConfig)
	{
		prefs.edit().putBoolean(USE_AUTO_CONFIG, useAutoConfig).apply();
	}

	/** Null when no configuration has set it. */
	public String getConfigurationType()
	{
		return prefs.getString(CONFIGURATION_TYPE, null);
	}

	public void setConfigurationType(String type)
	{
		prefs.edit().putString(CONFIGURATION_TYPE, type).apply();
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
