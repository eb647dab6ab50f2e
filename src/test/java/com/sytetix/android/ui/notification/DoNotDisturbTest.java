/*
 * Checks that, with Android's Do Not Disturb on and the administrator's override switch set, each
 * kind of event plays on the alarm stream at the volume the server's system preferences give.
 * Every MediaPlayer shadow the app creates is recorded. Each event is preceded by clearing that
 * record, so heard() reports only the sounds of the latest event. The stub server's settings and
 * system preferences are written by reflection before launch.
 */
package com.sytetix.android.ui.notification;

import android.content.Context;
import android.media.AudioManager;

import com.sytetix.android.StubbedApp;
import com.sytetix.android.lib.service.SytetixSharedPreferences;
import com.sytetix.android.one.navigation.SytetixNavigationActivity;
import com.sytetix.android.ui.app.AbstractSytetixApplication;
import com.sytetix.protocol.util.JsonUtil;
import com.sytetix.protocol.vap.datamodel.Pref;
import com.sytetix.stub.server.StubServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import static org.robolectric.Shadows.shadowOf;

/** In Android's Do Not Disturb, with the admin's switch on, each event sounds as the server's settings say. */
@RunWith(RobolectricTestRunner.class)
public class DoNotDisturbTest {

    /**
     * Filled by the create listener set in setUp, one entry for each MediaPlayer the app creates.
     */
    private final List<ShadowMediaPlayer> players = new ArrayList<>();
    private AbstractSytetixApplication app;
    private AudioManager audio;

    @Before
    public void setUp() {
        app = AbstractSytetixApplication.getInstance();
        audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        // With a maximum of 100, the stream volumes read later can be compared with the server's
        // volume numbers directly.
        shadowOf(audio).setStreamMaxVolume(100);
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
    }

    private static Pref pref(String json) {
        // Parses the JSON into the protocol's Pref type, using the VAP date format.
        return new JsonUtil(JsonUtil.VAP_DATE_FORMAT).getClassFromJsonString(json, Pref.class);
    }

    /** The stub server's data: the admin's settings that auto-configuration gives, the system preferences. */
    @SuppressWarnings("unchecked")
    private static void administer(StubServer server, String setting, String value, Pref system) throws Exception {
        // StubServer keeps its data in a private field, so the settings map and the system
        // preference are replaced by reflection before the app fetches them.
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
        // sounds long enough that the stream volume they set is still theirs when checked
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        try {
            // The override switch is turned on. Incoming calls, high alarms, texts and priority
            // texts each get their own override volume: 60, 40, 30 and 70.
            administer(stubbed.server, SytetixSharedPreferences.OVERRIDE_MUTE_SWITCH_FEATURE, "true",
                    pref("{\"sys_override_mute_incoming\":true,\"sys_override_mute_incoming_volume\":60,"
                            + "\"sys_override_mute_alarm_high\":true,\"sys_override_mute_alarm_high_volume\":40,"
                            + "\"sys_override_mute_text\":true,\"sys_override_mute_text_volume\":30,"
                            + "\"sys_override_mute_priority_text\":true,\"sys_override_mute_priority_text_volume\":70}"));
            // Do Not Disturb is turned on before launch and login, so every sound below plays
            // under it.
            stubbed.device.doNotDisturb(true);
            stubbed.launchLoggedIn("alice");
            players.clear();
            stubbed.server.command("call bob");
            // An incoming call rings on the alarm stream at the incoming-call volume, 60.
            stubbed.device.until(() -> heard().contains("alarm 60"));
            stubbed.server.command("cancel");
            stubbed.device.until(SytetixNavigationActivity.class);
            players.clear();
            stubbed.server.command("alarm alice HIGH - Code blue in 401");
            stubbed.device.until(() -> heard().contains("alarm 40"));
            players.clear();
            stubbed.server.command("chat bob Room 401 please");
            // A chat message plays at the text volume, 30.
            stubbed.device.until(() -> heard().contains("alarm 30"));
            players.clear();
            stubbed.server.command("close");
            // Closing the connection is expected to sound at 70, the priority-text volume.
            stubbed.device.until(() -> heard().contains("alarm 70"));
        } finally {
            stubbed.stop();
        }
    }

    /** The streams of the sounds the app made, the alarm stream with its volume. */
    private List<String> heard() {
        List<String> heard = new ArrayList<>();
        for (ShadowMediaPlayer player : players) {
            // The volume is read when heard() runs, not when the sound started. This is why the
            // sounds above are made long.
            heard.add(stream(player.getTheAudioStreamType()));
        }
        return heard;
    }

    private String stream(int stream) {
        if (stream == AudioManager.STREAM_ALARM) {
            return "alarm " + audio.getStreamVolume(stream);
        }
        // Ring and notification streams are named without a volume, and any other stream shows as
        // "?".
        return stream == AudioManager.STREAM_RING ? "ring" : stream == AudioManager.STREAM_NOTIFICATION ? "notification" : "?";
    }
}
