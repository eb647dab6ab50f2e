package com.sytetix.android.ui.notification;

import android.content.Context;
import android.media.AudioManager;
import android.provider.Settings;

import com.sytetix.android.R;
import com.sytetix.android.StubbedApp;
import com.sytetix.android.lib.service.SytetixSharedPreferences;
import com.sytetix.android.lib.storage.alarm.Alarm;
import com.sytetix.android.one.navigation.SytetixNavigationActivity;
import com.sytetix.android.ui.app.AbstractSytetixApplication;
import com.sytetix.android.ui.util.LocalResourceUtil;
import com.sytetix.protocol.util.JsonUtil;
import com.sytetix.protocol.vap.datamodel.Pref;
import com.sytetix.protocol.vap.message.WctpRequest;
import com.sytetix.stub.server.StubServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** Each event's sound by Android's Do Not Disturb, the admin's switch and the server's settings. */
@RunWith(RobolectricTestRunner.class)
public class DoNotDisturbTest {

    /** Urgent and standard chat, alarm NORMAL and LOW, incoming call, missed call, disconnect. */
    private static final List<String> USUAL = Arrays.asList(
            "notification", "notification", "ring", "ring", "ring", "notification", "notification");

    private final List<ShadowMediaPlayer> players = new ArrayList<>();
    private AbstractSytetixApplication app;
    private AudioManager audio;

    @Before
    public void setUp() {
        app = AbstractSytetixApplication.getInstance();
        audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        shadowOf(audio).setStreamMaxVolume(100);
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
    }

    /** Sounds long enough that the stream volume they set is still theirs when checked. */
    private static void longSounds() {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
    }

    private static Pref pref(String json) {
        return new JsonUtil(JsonUtil.VAP_DATE_FORMAT).getClassFromJsonString(json, Pref.class);
    }

    /** The stub server's data: the admin's settings that auto-configuration gives, the system preferences. */
    @SuppressWarnings("unchecked")
    private static void administer(StubServer server, String setting, String value, Pref system) throws Exception {
        Field field = StubServer.class.getDeclaredField("data");
        field.setAccessible(true);
        Object data = field.get(server);
        field = data.getClass().getDeclaredField("settings");
        field.setAccessible(true);
        ((Map<String, Object>) field.get(data)).put(setting, value);
        field = data.getClass().getDeclaredField("system_pref");
        field.setAccessible(true);
        field.set(data, system);
    }

    @Test
    public void inDoNotDisturbTheCallAlarmChatAndDisconnectSoundAtTheServersOverrideVolumes() throws Exception {
        StubbedApp stubbed = new StubbedApp();
        longSounds();
        try {
            administer(stubbed.server, SytetixSharedPreferences.OVERRIDE_MUTE_SWITCH_FEATURE, "true",
                    pref("{\"sys_override_mute_incoming\":true,\"sys_override_mute_incoming_volume\":60,"
                            + "\"sys_override_mute_alarm_high\":true,\"sys_override_mute_alarm_high_volume\":40,"
                            + "\"sys_override_mute_text\":true,\"sys_override_mute_text_volume\":30,"
                            + "\"sys_override_mute_priority_text\":true,\"sys_override_mute_priority_text_volume\":70}"));
            Settings.Global.putInt(app.getContentResolver(), "zen_mode", 1);
            stubbed.launchLoggedIn("alice");
            players.clear();
            stubbed.server.command("call bob");
            stubbed.device.until(() -> heard().contains("alarm 60"));
            stubbed.server.command("cancel");
            stubbed.device.until(SytetixNavigationActivity.class);
            players.clear();
            stubbed.server.command("alarm alice HIGH - Code blue in 401");
            stubbed.device.until(() -> heard().contains("alarm 40"));
            players.clear();
            stubbed.server.command("chat bob Room 401 please");
            stubbed.device.until(() -> heard().contains("alarm 30"));
            players.clear();
            stubbed.server.command("close");
            stubbed.device.until(() -> heard().contains("alarm 70"));
        } finally {
            stubbed.stop();
        }
    }

    /** The streams of the sounds the app made, the alarm stream with its volume. */
    private List<String> heard() {
        List<String> heard = new ArrayList<>();
        for (ShadowMediaPlayer player : players) {
            heard.add(stream(player.getTheAudioStreamType()));
        }
        return heard;
    }

    /** As SytetixOneApplication stores the server's system preferences. */
    private void serverSettings(String json) {
        Pref pref = pref(json);
        app.getPreferenceStorage().setSystemPreferences(pref);
        app.getSharedPrefs().setOverrideMutePriorityText(pref.isSysOverrideMutePriorityText());
        app.getSharedPrefs().setOverrideMuteStandardText(pref.isSysOverrideMuteText());
        app.getSharedPrefs().setOverrideMuteVolume(pref.getSysOverrideMutePriorityTextVolume());
    }

    private void doNotDisturb(boolean on, boolean adminSwitch) {
        Settings.Global.putInt(app.getContentResolver(), "zen_mode", on ? 1 : 0);
        app.getSharedPrefs().getSharedPrefs().edit()
                .putString(SytetixSharedPreferences.OVERRIDE_MUTE_SWITCH_FEATURE, String.valueOf(adminSwitch)).commit();
    }

    /** Each event's stream, with the alarm stream's volume, or silent. */
    private List<String> sounds() {
        AbstractDndManager dnd = app.getDndManager();
        List<Runnable> events = Arrays.<Runnable>asList(
                () -> dnd.playAllowedChatSound(true, R.raw.reminder),
                () -> dnd.playAllowedChatSound(false, R.raw.reminder),
                () -> dnd.playAllowedAlarmSound(alarm("NORMAL"), R.raw.reminder, false),
                () -> dnd.playAllowedAlarmSound(alarm("LOW"), R.raw.reminder, false),
                () -> dnd.playAllowedIncomingCallSound("/sdcard/ring.wav"),
                () -> dnd.playAllowedMissedCallSound(R.raw.missed_call),
                () -> dnd.playAllowedDisconnectedSound(LocalResourceUtil.getResourceUri(app, R.raw.missed_call)));
        List<String> sounds = new ArrayList<>();
        for (Runnable event : events) {
            players.clear();
            event.run();
            sounds.add(players.isEmpty() ? "silent" : stream(players.get(0).getTheAudioStreamType()));
        }
        return sounds;
    }

    private String stream(int stream) {
        if (stream == AudioManager.STREAM_ALARM) {
            return "alarm " + audio.getStreamVolume(stream);
        }
        return stream == AudioManager.STREAM_RING ? "ring" : stream == AudioManager.STREAM_NOTIFICATION ? "notification" : "?";
    }

    private static Alarm alarm(String priority) {
        return new Alarm(new WctpRequest("a1", priority, "Fall", null, null));
    }

    @Test
    public void eachEventPlaysAsUsualUnlessDoNotDisturbAndTheAdminSwitchAreOnThenAsTheServerSays() {
        longSounds();
        serverSettings("{\"sys_override_mute_priority_text\":true,\"sys_override_mute_text\":false,"
                + "\"sys_override_mute_priority_text_volume\":80,\"sys_override_mute_alarm_med\":true,"
                + "\"sys_override_mute_alarm_med_volume\":50,\"sys_override_mute_incoming\":true,"
                + "\"sys_override_mute_incoming_volume\":100}");
        doNotDisturb(false, true);
        assertEquals(USUAL, sounds());
        doNotDisturb(true, false);
        assertEquals(USUAL, sounds());

        doNotDisturb(true, true);
        assertEquals(Arrays.asList("alarm 80", "silent", "alarm 50", "silent", "alarm 100", "alarm 100", "alarm 80"),
                sounds());
        serverSettings("{\"sys_override_mute_priority_text\":false,\"sys_override_mute_priority_text_volume\":80,"
                + "\"sys_override_mute_text\":true,\"sys_override_mute_text_volume\":30,\"sys_override_mute_alarm_low\":true,"
                + "\"sys_override_mute_alarm_low_volume\":40,\"sys_override_mute_incoming\":false}");
        assertEquals(Arrays.asList("silent", "alarm 30", "silent", "alarm 40", "silent", "silent", "silent"),
                sounds());
    }
}
