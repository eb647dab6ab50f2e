package com.sytetix.android.one.voice;

import com.sytetix.android.LoggedInDevice;
import com.sytetix.android.one.navigation.SytetixNavigationActivity;
import com.sytetix.android.one.navigation.SytetixOneCallHistoryActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.*;

/** Another app's links: a call, the keypad, the call history; a tel link calls; a refused one answers its error link. */
@RunWith(RobolectricTestRunner.class)
public class VoiceLinksTest extends LoggedInDevice {

    @Test
    public void aVoiceLinkWithANumberCallsIt() throws Exception {
        device.open("sytetix://voice?number=1002");
        device.until(VoiceActivity.class);
        until("voice_call_status", "Ringing…");
        assertEquals("Bob Brown", text("voice_bparty_full_name"));
    }

    @Test
    public void voiceLinksOpenTheKeypadOrTheHistoryWhoseModalFormReturnsToTheCaller() throws Exception {
        device.open("sytetix://voice");
        device.until(PhoneDialerActivity.class);
        // no x-cancel: Cancel closes the keypad
        device.tap("ab_phone_dialer_cancel");
        device.until(SytetixNavigationActivity.class);

        device.open("sytetix://voice_history");
        device.until(() -> device.current() instanceof SytetixNavigationActivity && device.shows("history_list"));

        device.open("sytetix://voice_history?mode=modal&x-success=caller%3A%2F%2Fok");
        device.until(SytetixOneCallHistoryActivity.class);
        device.rotate();
        // After rotation exactly one fragment must remain, so recreating the activity must not
        // stack a second history fragment on top.
        assertEquals(1, device.current().getFragmentManager().getFragments().size());
        device.back();
        device.until(() -> printed().contains("dat=caller://ok"));
    }

    @Test
    public void aRefusedLinkOpensTheCallersErrorLinkAndTheAppGoesOn() throws Exception {
        device.open("sytetix://video?x-error=caller%3A%2F%2Ferr");
        device.until(() -> printed().contains("dat=caller://err"));
        device.until(SytetixNavigationActivity.class);
    }

    @Test
    public void aNumberWithWaitsCallsItsStartAndWhatFollowsTheLastWaitIsTheExtension() throws Exception {
        // %3B decodes to a semicolon, so the number is 1004;2;3: dave at 1004 is rung, and the 3
        // after the last wait is shown as the extension.
        device.open("sytetix://voice?number=1004%3B2%3B3");
        device.until(VoiceActivity.class);
        until("voice_call_status", "Ringing…");
        assertEquals("1004 ext. 3", text("voice_bparty_full_name"));
        assertTrue(printed().contains("alice -> dave"));
    }

    @Test
    public void aTelLinkCallsTheNumber() throws Exception {
        device.open("tel:1004");
        device.until(VoiceActivity.class);
        device.until(() -> printed().contains("alice -> dave (from Alice Adams, 1001) rings"));
    }
}
