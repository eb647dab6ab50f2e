/*
 * Checks that the in-call notification settings the server holds for alice reach the app at login,
 * and that changes made on the settings screen are stored locally and sent to the server. A second
 * client logged in as alice writes and reads the server's copy, so the server side is checked
 * apart from the app.
 */
package com.sytetix.android.one.menu;

import android.widget.Spinner;
import android.widget.Switch;

import com.sytetix.android.R;
import com.sytetix.android.Device;
import com.sytetix.android.StubbedApp;
import com.sytetix.android.ui.app.AbstractSytetixApplication;
import com.sytetix.protocol.client.SytetixClient;
import com.sytetix.protocol.vap.datamodel.Pref;
import com.sytetix.protocol.vap.message.PrefRequest;
import com.sytetix.protocol.vap.message.PrefResponse;
import com.sytetix.protocol.vap.message.PrefUpdate;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;


import static org.junit.Assert.*;

/** The in-call notification settings, from the server at login and from the Menu tab to the server. */
@RunWith(RobolectricTestRunner.class)
public class InCallNotificationSettingsTest {

    private StubbedApp stubbed;

    @After
    public void stop() {
        stubbed.stop();
    }

    /** The user's preferences as the server keeps them, after the update, from another login of the user. */
    private Pref onServer(Pref update) throws Exception {
        // Uses the password launchLoggedIn also uses (user + "1"), so this is the same account the
        // app logs in to.
        SytetixClient client = stubbed.loginElsewhere("alice", "alice1");
        if (update != null) {
            // The update goes out first on the same connection, ahead of the preference request.
            client.send(new PrefUpdate(update));
        }
        StubbedApp.Answers<PrefRequest, PrefResponse> answers = new StubbedApp.Answers<PrefRequest, PrefResponse>();
        client.getDirectoryManager().registerPreferenceRequestListener(answers);
        client.send(new PrefRequest());
        // Waits up to five seconds for the PrefResponse.
        PrefResponse prefs = (PrefResponse) answers.next();
        client.disconnect();
        return prefs.getUser();
    }

    @Test
    public void theServersSettingsApplyAtLoginAndTheScreensChangesAreSavedAndSent() throws Exception {
        stubbed = new StubbedApp();
        AbstractSytetixApplication app = stubbed.app;
        Device device = stubbed.device;
        // Vibrate on and volume 25, stored on the server before the app logs in.
        onServer(new Pref(true, 25));
        stubbed.launchLoggedIn("alice");
        // Waiting for 25 in the shared preferences shows the login applied the server's values.
        device.until(() -> app.getSharedPrefs().getInCallNotificationVolume() == 25);

        device.tap("tab_menu");
        device.settle(0.3);
        // The entry is found by its label text, so the settle above lets the Menu tab show it
        // first.
        device.tap(app.getString(R.string.menu_incall_notifications));
        device.until(InCallNotificationSettings.class);
        Switch vibrate = (Switch) device.find("notification_vibrate");
        Spinner volume = (Spinner) device.find("notification_volume");
        assertTrue(vibrate.isChecked());
        // A volume of 25 shows as "Low" in the spinner.
        assertEquals("Low", volume.getSelectedItem());

        device.tap("notification_vibrate");
        // Spinner position 3 is stored as volume 100.
        volume.setSelection(3);
        device.settle(0.5);
        assertFalse(app.getSharedPrefs().getInCallNotificationVibrate());
        assertEquals(100, app.getSharedPrefs().getInCallNotificationVolume());
        // Reading with no update shows what the app sent after the screen's changes.
        Pref sent = onServer(null);
        assertEquals(Boolean.FALSE, sent.getInCallNotificationVibrate());
        assertEquals(Integer.valueOf(100), sent.getInCallNotificationVolume());
    }
}
