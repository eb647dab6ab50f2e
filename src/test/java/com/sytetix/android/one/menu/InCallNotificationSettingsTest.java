package com.sytetix.android.one.menu;

import android.os.Looper;
import android.widget.Spinner;
import android.widget.Switch;

import com.sytetix.android.R;
import com.sytetix.android.StubbedApp;
import com.sytetix.android.TestSytetixApplication;
import com.sytetix.android.ui.app.AbstractSytetixApplication;
import com.sytetix.protocol.client.SytetixClient;
import com.sytetix.protocol.vap.datamodel.Pref;
import com.sytetix.protocol.vap.message.PrefRequest;
import com.sytetix.protocol.vap.message.PrefResponse;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.time.Duration;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The in-call notification settings are kept on the device and stored on the server. */
@RunWith(RobolectricTestRunner.class)
@Config(application = TestSytetixApplication.class)
public class InCallNotificationSettingsTest {

    private AbstractSytetixApplication app;
    private StubbedApp stubbed;

    @Before
    public void start() throws Exception {
        app = AbstractSytetixApplication.getInstance();
        stubbed = new StubbedApp();
        stubbed.logIn("alice", "alice1");
    }

    @After
    public void stop() {
        stubbed.stop();
    }

    /** The user's preferences as the server keeps them, asked for by another login of the user. */
    private Pref storedOnServer() throws Exception {
        SytetixClient client = stubbed.loginElsewhere("alice", "alice1");
        StubbedApp.Answers<PrefRequest, PrefResponse> answers = new StubbedApp.Answers<PrefRequest, PrefResponse>();
        client.getDirectoryManager().registerPreferenceRequestListener(answers);
        client.send(new PrefRequest());
        PrefResponse prefs = (PrefResponse) answers.next();
        client.disconnect();
        return prefs.getUser();
    }

    @Test
    public void vibrateAndVolumeAreSavedAndSent() throws Exception {
        InCallNotificationSettings settings = Robolectric.buildActivity(InCallNotificationSettings.class).setup().get();
        ((Switch) settings.findViewById(R.id.notification_vibrate)).setChecked(true);
        assertTrue(app.getSharedPrefs().getInCallNotificationVibrate());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        Thread.sleep(300);
        assertEquals(Boolean.TRUE, storedOnServer().getInCallNotificationVibrate());

        Spinner volume = (Spinner) settings.findViewById(R.id.notification_volume);
        volume.setSelection(3);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        Thread.sleep(300);
        assertEquals(100, app.getSharedPrefs().getInCallNotificationVolume());
        assertEquals(Integer.valueOf(100), storedOnServer().getInCallNotificationVolume());
    }
}
