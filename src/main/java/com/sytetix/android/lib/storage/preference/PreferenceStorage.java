package com.sytetix.android.lib.storage.preference;

import com.sytetix.protocol.vap.datamodel.Contact;
import com.sytetix.protocol.vap.datamodel.Pref;

import java.util.ArrayList;
import java.util.List;

/**
 * What the app keeps of the server's preferences while it runs: the administrator's system
 * preferences (whether texts, alarms by priority and incoming calls override the device's Do Not
 * Disturb, and at what volume), and the user's personal contacts and the system's contacts, looked
 * up by phone number. A setting the server did not send does not override, and its volume is
 * {@link #NO_VOLUME_MODIFIER}.
 */
public class PreferenceStorage {

    /**
     * The volume of a setting the server did not send: the sound keeps the stream's volume.
     */
    public static final float NO_VOLUME_MODIFIER = -1f;

    private Pref system = new Pref();

    private List<Contact> myContacts = new ArrayList<Contact>();

    private List<Contact> systemContacts = new ArrayList<Contact>();

    /**
     * Replaces the system preferences with the ones the server sent (PrefResponse.getSystem()).
     * Null means the server sent none, and every setting reads as not set.
     */
    public void setSystemPreferences(Pref system) {
        this.system = system != null ? system : new Pref();
    }

    public boolean isSysOverrideMuteIncoming() {
        return isSet(system.isSysOverrideMuteIncoming());
    }

    public boolean isSysOverrideMuteAlarmLow() {
        return isSet(system.isSysOverrideMuteAlarmLow());
    }

    public boolean isSysOverrideMuteAlarmMed() {
        return isSet(system.isSysOverrideMuteAlarmMed());
    }

    public boolean isSysOverrideMuteAlarmHigh() {
        return isSet(system.isSysOverrideMuteAlarmHigh());
    }

    /**
     * The override volumes below are between 0.0 and 1.0, from the server's percent, or
     * {@link #NO_VOLUME_MODIFIER} when the server sent none.
     */
    public float getSysOverrideMuteTextVolume() {
        return toVolume(system.getSysOverrideMuteTextVolume());
    }

    public float getSysOverrideMutePriorityTextVolume() {
        return toVolume(system.getSysOverrideMutePriorityTextVolume());
    }

    public float getSysOverrideMuteAlarmLowVolume() {
        return toVolume(system.getSysOverrideMuteAlarmLowVolume());
    }

    public float getSysOverrideMuteAlarmMedVolume() {
        return toVolume(system.getSysOverrideMuteAlarmMedVolume());
    }

    public float getSysOverrideMuteAlarmHighVolume() {
        return toVolume(system.getSysOverrideMuteAlarmHighVolume());
    }

    public float getSysOverrideMuteIncomingVolume() {
        return toVolume(system.getSysOverrideMuteIncomingVolume());
    }

    /**
     * Replaces the user's personal contacts.
     */
    public void setMyContacts(List<Contact> contacts) {
        this.myContacts = contacts != null ? contacts : new ArrayList<Contact>();
    }

    /**
     * @return the user's personal contact with this phone number, or null.
     */
    public Contact getMyContact(String phoneNumber) {
        return findByNumber(myContacts, phoneNumber);
    }

    /**
     * @return the system's contact with this phone number, or null.
     */
    public Contact getSystemContact(String phoneNumber) {
        return findByNumber(systemContacts, phoneNumber);
    }

    private static boolean isSet(Boolean value) {
        return value != null && value;
    }

    private static float toVolume(Integer percent) {
        return percent != null ? percent / 100f : NO_VOLUME_MODIFIER;
    }

    private static Contact findByNumber(List<Contact> contacts, String phoneNumber) {
        if (phoneNumber != null) {
            for (Contact contact : contacts) {
                if (phoneNumber.equals(contact.getPhoneNum())) {
                    return contact;
                }
            }
        }
        return null;
    }
}
