package com.sytetix.android;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sytetix.android.lib.voice.VoiceInfoManager;
import com.sytetix.android.one.directory.profile.SytetixOneOtherUserProfileActivity;
import com.sytetix.android.one.navigation.SytetixNavigationActivity;
import com.sytetix.android.one.voice.PhoneDialerActivity;
import com.sytetix.android.one.voice.VoiceActivity;

import org.junit.After;
import org.junit.Before;

import java.util.ArrayList;
import java.util.List;

/**
 * Alice's phone: the app launched with her stored credentials, on its navigation screen; the stub
 * server's console plays the other people. What the server prints is kept.
 */
public abstract class LoggedInDevice {

    protected StubbedApp stubbed;
    protected Device device;
    protected VoiceInfoManager voice;

    @Before
    public void launch() throws Exception {
        stubbed = new StubbedApp();
        device = stubbed.device;
        stubbed.launchLoggedIn("alice");
        voice = stubbed.app.getVoiceInfo();
    }

    @After
    public void stop() {
        stubbed.stop();
    }

    /** What the stub server printed so far. */
    protected String printed() {
        return stubbed.printed();
    }

    protected String text(String id) {
        return ((TextView) device.find(id)).getText().toString();
    }

    /** Taps the keys of the keypad shown. */
    protected void dial(String keys) {
        for (char key : keys.toCharArray()) {
            device.tap(key == '#' ? "keypad_dhash" : key == '*' ? "keypad_dstar" : "keypad_d" + key);
        }
    }

    /** Dials the number on the Voice tab's keypad; the call screen comes up. */
    protected void dialFromVoiceTab(String number) throws Exception {
        device.tap("tab_voice");
        device.until(() -> device.shows("ab_call_histo_keypad_clear_all"));
        device.tap("ab_call_histo_keypad_clear_all");
        device.until(PhoneDialerActivity.class);
        dial(number);
        device.tap("phone_dialer_answer");
        device.until(VoiceActivity.class);
    }

    /** Opens the person's profile from the list shown and comes back to the settled list. */
    protected void openProfileAndBack(String person) throws Exception {
        device.tap(person);
        device.until(SytetixOneOtherUserProfileActivity.class);
        device.back();
        device.until(SytetixNavigationActivity.class);
        device.settle(1);
    }

    /** Alice calls Bob on the keypad and he answers. */
    protected void inCallWithBob() throws Exception {
        dialFromVoiceTab("1002");
        until("voice_call_status", "Ringing…");
        stubbed.server.command("answer");
        until("voice_call_status", "00:00:\\d\\d");
    }

    /** Drags the incoming call's slider knob to accept or decline. */
    protected void slide(boolean accept) throws Exception {
        device.swipe(accept ? "iv_accept" : "iv_decline", !accept);
    }

    /** Waits until the view shows the text (a regular expression). */
    protected void until(String id, String regex) throws Exception {
        device.until(() -> device.shows(id) && text(id).matches(regex));
    }

    /** The first text of each row of the list. */
    protected List<String> rows(String listId) {
        List<String> rows = new ArrayList<String>();
        ViewGroup list = (ViewGroup) device.find(listId);
        for (int i = 0; i < list.getChildCount(); i++) {
            String text = firstText(list.getChildAt(i));
            if (text != null) {
                rows.add(text);
            }
        }
        return rows;
    }

    private static String firstText(View view) {
        if (!view.isShown()) {
            return null;
        }
        if (view instanceof TextView && ((TextView) view).length() > 0) {
            return ((TextView) view).getText().toString();
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            String text = firstText(((ViewGroup) view).getChildAt(i));
            if (text != null) {
                return text;
            }
        }
        return null;
    }

    /** The call the app places reaches the voice screen; the other person declines it. */
    protected void declined() throws Exception {
        device.until(VoiceActivity.class);
        device.until(() -> !(device.current() instanceof VoiceActivity) || stubbed.server.command("hangup").startsWith("CALL"));
        device.until(() -> !(device.current() instanceof VoiceActivity));
    }
}
