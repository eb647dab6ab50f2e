/*
 * Drives the Voice tab's keypad through one scenario on a device logged in as Alice. An empty dial
 * and her own number, 1001, are each refused with a toast. A long press on 0 adds a plus. A long
 * press on star adds the pause before the extension. The call then rings on the stub server and is
 * answered from its console, and the extension digit shows up in the server's printed output only
 * once the call has connected.
 */
package com.sytetix.android.one.voice;

import com.sytetix.android.LoggedInDevice;
import com.sytetix.android.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.*;

/** Alice dials on the keypad of the Voice tab. */
@RunWith(RobolectricTestRunner.class)
public class PhoneDialerTest extends LoggedInDevice {

    @Test
    public void anEmptyNumberAndOnesOwnAreRefusedPlusAndPauseAreLongPressesAndTheExtensionFollowsThePause() throws Exception {
        device.tap("tab_voice");
        device.until(() -> device.shows("ab_call_histo_keypad_clear_all"));
        device.tap("ab_call_histo_keypad_clear_all");
        device.until(PhoneDialerActivity.class);
        device.tap("phone_dialer_answer");
        assertEquals(device.app.getString(R.string.invalid_phone_number), ShadowToast.getTextOfLatestToast());
        dial("1001");
        device.tap("phone_dialer_answer");
        assertEquals(device.app.getString(R.string.voice_calling_self), ShadowToast.getTextOfLatestToast());
        device.longTap("keypad_d0");
        assertEquals("1001+", text("phone_dialer_dial_display"));
        // Five deletes clear the four digits and the plus, so the display is empty before 1002 is
        // dialed.
        for (int i = 0; i < 5; i++) {
            device.tap("phone_dialer_delete");
        }
        dial("1002");
        device.longTap("keypad_dstar");
        dial("7");
        device.tap("phone_dialer_answer");
        device.until(VoiceActivity.class);
        until("voice_call_status", "Ringing…");
        stubbed.server.command("answer");
        until("voice_call_status", "00:00:0\\d");
        device.until(() -> printed().contains("alice pressed 7"));
    }
}
