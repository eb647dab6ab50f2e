/*
 * Plain data holder decoded by JsonUtil, which keeps Java field names, so each field's name is its
 * wire key and renaming one stops it from being read. Boxed types keep a field that was not sent
 * (null) apart from false or 0. Outside decoding, only the two in-call fields can be set, through
 * the constructor; the override fields have no setters.
 */
package com.sytetix.protocol.vap.datamodel;

/**
 * Preferences kept on the server: the user's in-call notification volume and vibration, and the
 * administrator's overrides of the device's mute for texts, alarms by priority and incoming calls,
 * each with the volume to play at, in percent (0 to 100). A field left null is not set.
 */
public class Pref
{
	private Boolean in_call_notification_vibrate;
	private Integer in_call_notification_volume;
	private Boolean sys_override_mute_text;
	private Boolean sys_override_mute_priority_text;
	private Integer sys_override_mute_priority_text_volume;
	private Integer sys_override_mute_text_volume;
	private Boolean sys_override_mute_alarm_low;
	private Boolean sys_override_mute_alarm_med;
	private Boolean sys_override_mute_alarm_high;
	private Integer sys_override_mute_alarm_low_volume;
	private Integer sys_override_mute_alarm_med_volume;
	private Integer sys_override_mute_alarm_high_volume;
	private Boolean sys_override_mute_incoming;
	private Integer sys_override_mute_incoming_volume;

	public Pref()
	{
	}

	/**
	 * Every override stays null, and Gson by default leaves null fields out when it writes, so
	 * sending this Pref carries only the in-call pair.
	 */
	public Pref(Boolean inCallNotificationVibrate, Integer inCallNotificationVolume)
	{
		this.in_call_notification_vibrate = inCallNotificationVibrate;
		this.in_call_notification_volume = inCallNotificationVolume;
	}

	public Boolean getInCallNotificationVibrate()			{	return in_call_notification_vibrate;	}
	public Integer getInCallNotificationVolume()			{	return in_call_notification_volume;	}
	/**
	 * These is-getters return Boolean, not boolean, so testing one directly in a condition throws
	 * NullPointerException when the server did not send that field.
	 */
	public Boolean isSysOverrideMuteText()					{	return sys_override_mute_text;	}
	public Boolean isSysOverrideMutePriorityText()			{	return sys_override_mute_priority_text;	}
	public Integer getSysOverrideMutePriorityTextVolume()	{	return sys_override_mute_priority_text_volume;	}
	public Integer getSysOverrideMuteTextVolume()			{	return sys_override_mute_text_volume;	}
	public Boolean isSysOverrideMuteAlarmLow()				{	return sys_override_mute_alarm_low;	}
	public Boolean isSysOverrideMuteAlarmMed()				{	return sys_override_mute_alarm_med;	}
	public Boolean isSysOverrideMuteAlarmHigh()				{	return sys_override_mute_alarm_high;	}
	public Integer getSysOverrideMuteAlarmLowVolume()		{	return sys_override_mute_alarm_low_volume;	}
	public Integer getSysOverrideMuteAlarmMedVolume()		{	return sys_override_mute_alarm_med_volume;	}
	public Integer getSysOverrideMuteAlarmHighVolume()		{	return sys_override_mute_alarm_high_volume;	}
	public Boolean isSysOverrideMuteIncoming()				{	return sys_override_mute_incoming;	}
	public Integer getSysOverrideMuteIncomingVolume()		{	return sys_override_mute_incoming_volume;	}
}
