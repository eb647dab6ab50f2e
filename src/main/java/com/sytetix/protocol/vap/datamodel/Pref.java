package com.sytetix.protocol.vap.datamodel;

/**
 * Preferences kept on the server: the user's in-call notification volume and vibration, and the
 * administrator's overrides of the device's mute for texts. A field left null is not set.
 */
public class Pref
{
	private Boolean in_call_notification_vibrate;
	private Integer in_call_notification_volume;
	private Boolean sys_override_mute_text;
	private Boolean sys_override_mute_priority_text;
	private Integer sys_override_mute_priority_text_volume;

	public Pref()
	{
	}

	public Pref(Boolean inCallNotificationVibrate, Integer inCallNotificationVolume)
	{
		this.in_call_notification_vibrate = inCallNotificationVibrate;
		this.in_call_notification_volume = inCallNotificationVolume;
	}

	public Boolean getInCallNotificationVibrate()			{	return in_call_notification_vibrate;	}
	public Integer getInCallNotificationVolume()			{	return in_call_notification_volume;	}
	public Boolean isSysOverrideMuteText()					{	return sys_override_mute_text;	}
	public Boolean isSysOverrideMutePriorityText()			{	return sys_override_mute_priority_text;	}
	public Integer getSysOverrideMutePriorityTextVolume()	{	return sys_override_mute_priority_text_volume;	}
}
