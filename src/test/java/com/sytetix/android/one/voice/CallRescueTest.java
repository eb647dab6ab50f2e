package com.sytetix.android.one.voice;

import android.os.Looper;

import com.sytetix.android.R;
import com.sytetix.android.Device;
import com.sytetix.android.StubbedApp;
import com.sytetix.android.one.navigation.SytetixNavigationActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Call rescue: the far end's stream going down, or this device's Wi-Fi, during a call bob made. */
@RunWith(RobolectricTestRunner.class)
public class CallRescueTest {

    private StubbedApp stubbed;
    private final List<ShadowMediaPlayer> players = new ArrayList<>();
    private final Map<DataSource, String> sounds = new HashMap<>();
    /** The rescue sounds played, in turn. */
    private final List<String> played = new ArrayList<>();

    @After
    public void stop() {
        stubbed.stop();
    }

    /** The raw sound playing now, or null. */
    private String playing() {
        for (ShadowMediaPlayer p : players) {
            if (p.getState() == ShadowMediaPlayer.State.STARTED && sounds.containsKey(p.getDataSource())) {
                return sounds.get(p.getDataSource());
            }
        }
        return null;
    }

    private static void idle(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    @Test
    public void theStreamBackInTimeKeepsTheCallAndWifiLostForTheTimeoutEndsIt() throws Exception {
        stubbed = new StubbedApp();
        Device device = stubbed.device;
        // each sound lasts 1 s; the rescue sounds are told apart by where they start in the package
        DataSource.setFileDescriptorTransform((fd, offset) -> "raw@" + offset);
        for (int id : new int[] {R.raw.bside_connection_loss, R.raw.aside_connection_loss, R.raw.call_rescue_music, R.raw.connection_loss_timeout}) {
            sounds.put(DataSource.toDataSource(null, RuntimeEnvironment.getApplication().getResources().openRawResourceFd(id).getStartOffset(), 0),
                    RuntimeEnvironment.getApplication().getResources().getResourceEntryName(id));
        }
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            if (sounds.containsKey(source) && (played.isEmpty() || !played.get(played.size() - 1).equals(sounds.get(source)))) {
                played.add(sounds.get(source));
            }
            return new ShadowMediaPlayer.MediaInfo(1000, 0);
        });
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        stubbed.launchLoggedIn("alice");

        stubbed.server.command("call bob");
        VoiceActivity call = device.until(VoiceActivity.class);
        device.swipe("iv_accept", false);
        device.until(() -> stubbed.app.getVoiceInfo().callOngoing());
        idle(4); // the stream's status is reported after a guard time

        // the far end's audio is lost for the detection time, then back before the timeout
        stubbed.server.command("stream down");
        device.settle(0.3);
        idle(5);
        assertEquals(Arrays.asList("bside_connection_loss", "call_rescue_music"), played);
        stubbed.server.command("stream up");
        device.until(() -> playing() == null);
        idle(40);
        assertSame(call, device.current());
        assertTrue(stubbed.app.getVoiceInfo().callOngoing());
        assertEquals(2, played.size());

        // this device's Wi-Fi is lost and does not come back: the call ends after the timeout
        device.wifi(false);
        idle(29);
        assertSame(call, device.current());
        idle(3);
        assertEquals(Arrays.asList("aside_connection_loss", "call_rescue_music", "connection_loss_timeout"), played.subList(2, 5));
        device.until(SytetixNavigationActivity.class);
        assertFalse(stubbed.app.getVoiceInfo().callOngoing());
    }
}
