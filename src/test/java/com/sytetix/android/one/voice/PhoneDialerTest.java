package com.sytetix.android.one.voice;

import android.Manifest;
import android.content.Intent;
import android.media.ToneGenerator;
import android.widget.TextView;

import com.sytetix.android.R;
import com.sytetix.android.StubbedApp;
import com.sytetix.android.TestSytetixApplication;
import com.sytetix.android.lib.storage.voice.VoiceCallUser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowToneGenerator;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Alice dials on the keypad. */
@RunWith(RobolectricTestRunner.class)
@Config(application = TestSytetixApplication.class)
public class PhoneDialerTest {

    @Test
    public void emptyNumberAndOwnExtensionAreRefusedAndLongPressedZeroGivesPlus() throws Exception {
        StubbedApp stubbed = new StubbedApp();
        stubbed.logIn("alice", "alice1");
        shadowOf(stubbed.app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        PhoneDialerActivity dialer = Robolectric.buildActivity(PhoneDialerActivity.class).setup().get();
        // by index: the digits 0 to 3, hash, delete, call
        int[] keys = {R.id.keypad_d0, R.id.keypad_d1, R.id.keypad_d2, R.id.keypad_d3, R.id.keypad_dhash, R.id.phone_dialer_delete, R.id.phone_dialer_answer};
        TextView display = (TextView) dialer.findViewById(R.id.phone_dialer_dial_display);

        dialer.findViewById(R.id.phone_dialer_answer).performClick();
        assertEquals(dialer.getString(R.string.invalid_phone_number), ShadowToast.getTextOfLatestToast());
        for (int key : new int[]{1, 0, 0, 1, 6}) {
            dialer.findViewById(keys[key]).performClick();
        }
        assertEquals(dialer.getString(R.string.voice_calling_self), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(dialer).getNextStartedActivity());

        for (int key : new int[]{5, 5, 5, 5, 4}) {
            dialer.findViewById(keys[key]).performClick();
        }
        assertEquals(ToneGenerator.TONE_DTMF_P, ShadowToneGenerator.getPlayedTones().get(ShadowToneGenerator.getPlayedTones().size() - 1).type());
        dialer.findViewById(R.id.phone_dialer_delete).performClick();
        dialer.findViewById(R.id.keypad_d0).performLongClick();
        for (int key : new int[]{1, 0, 0, 3}) {
            dialer.findViewById(keys[key]).performClick();
        }
        assertEquals("+1003", display.getText().toString());
        dialer.findViewById(R.id.phone_dialer_answer).performClick();
        Intent voice = shadowOf(dialer).getNextStartedActivity();
        assertEquals(VoiceActivity.class.getName(), voice.getComponent().getClassName());
        assertEquals("+1003", ((VoiceCallUser) voice.getSerializableExtra(VoiceActivity.EXTRA_SERIALIZABLE_DATA)).getCallByNumber());
        stubbed.stop();
    }
}
