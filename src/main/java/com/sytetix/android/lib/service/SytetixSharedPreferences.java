package com.sytetix.android.lib.service;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;

import com.sytetix.android.lib.storage.preference.PreferenceStorage;
import com.sytetix.protocol.util.JsonUtil;
import com.sytetix.protocol.vap.datamodel.EhrInterApp;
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
	/** Configuration settings: the EHR links for patients, in JSON. */
	private final static String EHR_INTERAPP = "ehr_interapp";
	/** Configuration settings: links open in the app's own browser. */
	private final static String ALARM_USE_INAPP_BROWSER = "alarm_use_inapp_browser";
	/** Configuration settings: a message to a patient's care team has the room and patient as subject. */
	private final static String PATIENT_CONVERSATION_SUBJECT = "patient_conversation_subject";
	/** Configuration settings: a message to a patient's care team starts with the patient's data. */
	private final static String AUTO_FILL_PATIENT_INFO_CONVERSATION = "auto_fill_patient_info_conversation";
	/** Configuration settings: the admin allows sounds to override the device's Do Not Disturb. */
	public final static String OVERRIDE_MUTE_SWITCH_FEATURE = "override_mute_switch_feature";
	/** Configuration settings: alarms play at the alarm stream's volume. */
	public final static String USE_ALARM_VOLUME = "use_alarm_volume";
	/** Configuration settings: how many times the tone of a failed reconnection plays. */
	public final static String RECONNECT_FAILURE_TONE_REPEATS = "reconnect_failure_tone_repeats";
	private final static String OVERRIDE_MUTE_PRIORITY_TEXT = "override_mute_priority_text";
	private final static String OVERRIDE_MUTE_STANDARD_TEXT = "override_mute_standard_text";
	private final static String OVERRIDE_MUTE_VOLUME = "override_mute_volume";
	private final static String IN_CALL_NOTIFICATION_VOLUME = "in_call_notification_volume";
	private final static String IN_CALL_NOTIFICATION_VIBRATE = "in_call_notification_vibrate";
	private final static String PLAY_OUTGOING_CALL_RINGTONE = "play_outgoing_call_ringtone";
	public final static String RTP_LOSS_TIMEOUT = "rtp_loss_timeout";
	public final static String RTP_DETECT_LOSS_TIMER = "rtp_detect_loss_timer";
	public final static String VOICE_DISABLE_KEYPAD_UNTIL_CONNECTED = "voice_disable_keypad_until_connected";
	/** The in-call notification volume, in percent, until the server's preferences set it. */
	private final static int DEFAULT_IN_CALL_NOTIFICATION_VOLUME = 50;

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

	/** The admin's master switch for sounds that override Do Not Disturb; off by default. */
	public boolean isOverrideMuteSwitchFeatureEnabled()
	{
		return Boolean.parseBoolean(prefs.getString(OVERRIDE_MUTE_SWITCH_FEATURE, null));
	}

	/** Whether alarms play at the alarm stream's volume; off by default. */
	public boolean getUseAlarmVolume()
	{
		return Boolean.parseBoolean(prefs.getString(USE_ALARM_VOLUME, null));
	}

	/** How many times the tone of a failed reconnection plays; once by default. */
	public int getReconnectFailureToneRepeats()
	{
		String repeats = prefs.getString(RECONNECT_FAILURE_TONE_REPEATS, null);
		return repeats == null ? 1 : Integer.parseInt(repeats);
	}

	/** Milliseconds a call whose audio was lost is rescued before it ends; 30 s by default. */
	public long getRtpLossTimeout()
	{
		String millis = prefs.getString(RTP_LOSS_TIMEOUT, null);
		return millis == null ? 30000 : Long.parseLong(millis);
	}

	/** Milliseconds the far end's audio must stay down before it counts as lost; 3 s by default. */
	public long getRtpDetectLossTimer()
	{
		String millis = prefs.getString(RTP_DETECT_LOSS_TIMER, null);
		return millis == null ? 3000 : Long.parseLong(millis);
	}

	/** Whether the in-call keypad waits until the call is connected; off by default. */
	public boolean getVoiceDisableKeypadUntilConnected()
	{
		return Boolean.parseBoolean(prefs.getString(VOICE_DISABLE_KEYPAD_UNTIL_CONNECTED, null));
	}

	/** The server's setting: urgent texts override Do Not Disturb. */
	public boolean isOverrideMutePriorityText()
	{
		return prefs.getBoolean(OVERRIDE_MUTE_PRIORITY_TEXT, false);
	}

	public void setOverrideMutePriorityText(boolean override)
	{
		prefs.edit().putBoolean(OVERRIDE_MUTE_PRIORITY_TEXT, override).apply();
	}

	/** The server's setting: standard texts override Do Not Disturb. */
	public boolean isOverrideMuteStandardText()
	{
		return prefs.getBoolean(OVERRIDE_MUTE_STANDARD_TEXT, false);
	}

	public void setOverrideMuteStandardText(boolean override)
	{
		prefs.edit().putBoolean(OVERRIDE_MUTE_STANDARD_TEXT, override).apply();
	}

	/**
	 * The volume, between 0.0 and 1.0, of a sound that overrides Do Not Disturb, or
	 * PreferenceStorage.NO_VOLUME_MODIFIER (the stream keeps its volume) when none is set.
	 */
	public float getOverrideMuteVolume()
	{
		return prefs.getFloat(OVERRIDE_MUTE_VOLUME, PreferenceStorage.NO_VOLUME_MODIFIER);
	}

	/** Sets the override volume from the server's percent. */
	public void setOverrideMuteVolume(int percent)
	{
		setOverrideMuteVolume(percent / 100f);
	}

	/** Sets the override volume as it is, between 0.0 and 1.0, or NO_VOLUME_MODIFIER. */
	public void setOverrideMuteVolume(float volume)
	{
		prefs.edit().putFloat(OVERRIDE_MUTE_VOLUME, volume).apply();
	}

	/** The volume of notifications during a call, in percent. */
	public int getInCallNotificationVolume()
	{
		return prefs.getInt(IN_CALL_NOTIFICATION_VOLUME, DEFAULT_IN_CALL_NOTIFICATION_VOLUME);
	}

	public void setInCallNotificationVolume(int volume)
	{
		prefs.edit().putInt(IN_CALL_NOTIFICATION_VOLUME, volume).apply();
	}

	/** Whether notifications vibrate during a call; off by default. */
	public boolean getInCallNotificationVibrate()
	{
		return prefs.getBoolean(IN_CALL_NOTIFICATION_VIBRATE, false);
	}

	public void setInCallNotificationVibrate(boolean vibrate)
	{
		prefs.edit().putBoolean(IN_CALL_NOTIFICATION_VIBRATE, vibrate).apply();
	}

	/** Forgets the in-call notification settings, so that the server's preferences set them again. */
	public void clearInCallNotificationSettings()
	{
		prefs.edit().remove(IN_CALL_NOTIFICATION_VOLUME).remove(IN_CALL_NOTIFICATION_VIBRATE).apply();
	}

	/** Whether an outgoing call plays its ringing tone. */
	public void setPlayOutgoingCallRingtone(boolean play)
	{
		prefs.edit().putBoolean(PLAY_OUTGOING_CALL_RINGTONE, play).apply();
	}

	/** The EHR links the configuration offers for patients, or null. */
	public EhrInterApp getEhrInterapp()
	{
		String json = prefs.getString(EHR_INTERAPP, null);
		return json == null ? null : new JsonUtil(JsonUtil.VAP_DATE_FORMAT).getClassFromJsonString(json, EhrInterApp.class);
	}

	/** Whether links open in the app's own browser; off by default. */
	public boolean getAlarmUseInappBrowser()
	{
		return Boolean.parseBoolean(prefs.getString(ALARM_USE_INAPP_BROWSER, null));
	}

	/** Whether a message to a patient's care team has the room and patient as subject; off by default. */
	public boolean getPatientConversationSubject()
	{
		return Boolean.parseBoolean(prefs.getString(PATIENT_CONVERSATION_SUBJECT, null));
	}

	/** Whether a message to a patient's care team starts with the patient's data; off by default. */
	public boolean getAutoFillPatientInfoConversation()
	{
		return Boolean.parseBoolean(prefs.getString(AUTO_FILL_PATIENT_INFO_CONVERSATION, null));
	}
}
