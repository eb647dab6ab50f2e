/*
 * Exercises Alice's call screen against the stub server, whose console commands (answer, hangup,
 * call, cancel, presence) play the other party. Each test reads the UI through the device helper
 * and the call state through voice. Most tests start from inCallWithBob() and then work the
 * controls: hold and resume, mute and speaker checked against AudioManager, the in-call keypad,
 * second-call choices and swap, blind and attended transfers, and Bluetooth headset routing.
 * Outcomes on the server side are confirmed by searching printed() for the lines the stub prints,
 * such as "held by alice" or "transferred: bob now talks to dave".
 */
package com.sytetix.android.one.voice;

import android.content.Context;
import android.media.AudioManager;
import android.view.View;
import android.widget.TextView;

import com.sytetix.android.LoggedInDevice;
import com.sytetix.android.R;
import com.sytetix.android.one.navigation.SytetixNavigationActivity;
import com.sytetix.android.one.navigation.SytetixTransferNavigationActivity;
import com.sytetix.android.one.directory.profile.SytetixOneOtherUserProfileActivity;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.*;

/** Alice's calls: placed, taken, and handled with the call screen's controls. */
@RunWith(RobolectricTestRunner.class)
public class VoiceScreenTest extends LoggedInDevice {

    @Test
    public void aPersonsCallRingsConnectsWithATimerUntilTheyHangUpAndAnUnknownNumberFailsWithItsErrorAlone() throws Exception {
        device.until(() -> device.shows("Dave Davis"));
        device.tap("Dave Davis");
        device.until(SytetixOneOtherUserProfileActivity.class);
        device.tap("user_profile_call_button");
        device.until(VoiceActivity.class);
        assertEquals("Dave Davis", text("voice_bparty_full_name"));
        until("voice_call_status", "Ringing…");
        stubbed.server.command("answer");
        // The pattern's \d accepts any timer reading from 00:00:00 to 00:00:09, so the wait passes
        // within the first ten seconds after the answer.
        until("voice_call_status", "00:00:0\\d");
        assertTrue(voice.callOngoing());
        // with no other call going on there is nothing to swap
        assertFalse(device.shows("voice_swap_calls"));
        stubbed.server.command("hangup");
        // Hanging up returns to the screen the call was placed from, here Dave's profile, not the
        // navigation screen.
        device.until(SytetixOneOtherUserProfileActivity.class);
        assertFalse(voice.callOngoing());
        // the profile comes back to life: Dave can be called again, and his presence followed
        device.until(() -> device.find("user_profile_call_button").isEnabled());
        stubbed.server.command("presence dave available");
        until("user_info_presence_icon", "Available");
        device.back();
        device.until(SytetixNavigationActivity.class);

        // 5550100 belongs to no user, so the call fails, and the toast is the voice_call_error
        // string followed by a space and the server's reason "Not Found".
        dialFromVoiceTab("5550100");
        device.until(() -> (device.app.getString(R.string.voice_call_error) + " Not Found").equals(ShadowToast.getTextOfLatestToast()));
        device.until(SytetixNavigationActivity.class);
        // the call screen's own lookup of the number, which the server refuses, is not shown
        device.settle(1);
        assertFalse(device.shows(device.app.getString(R.string.error_10404)));
    }

    /**
     * Reads the unread count shown inside the Voice tab's view; the cast requires
     * tv_total_unread_count to be a TextView.
     */
    private String missedBadge() {
        return ((TextView) device.find("tab_voice").findViewById(R.id.tv_total_unread_count)).getText().toString();
    }

    @Test
    public void anIncomingCallIsAcceptedOrDeclinedWithTheSliderAndInTheBackgroundItsOverlayGoesWithTheCallersCancelAsMissedOrWithTheAppOpened() throws Exception {
        stubbed.server.command("call bob");
        device.until(VoiceActivity.class);
        assertEquals("Bob Brown", text("voice_incoming_bparty_full_name"));
        // slide(true) accepts here and slide(false) below declines, as the following checks show:
        // an ongoing call after this one, and a "declined" line after the other.
        slide(true);
        device.until(voice::callOngoing);
        until("voice_call_status", "00:00:0\\d");
        stubbed.server.command("hangup");
        device.until(SytetixNavigationActivity.class);

        stubbed.server.command("call bob");
        device.until(VoiceActivity.class);
        slide(false);
        device.until(() -> printed().contains("declined"));
        device.until(SytetixNavigationActivity.class);

        // in the background only the overlay shows
        device.home();
        // The count is taken before the call, so the later wait can require it to grow rather than
        // reach a fixed value.
        int missed = voice.getNumMissedCalls();
        stubbed.server.command("call bob");
        device.until(() -> device.shows("voice_incoming_slider"));
        stubbed.server.command("cancel");
        // Both conditions must hold together: the overlay has gone and the caller's cancel has
        // been counted as missed.
        device.until(() -> !device.shows("voice_incoming_slider") && voice.getNumMissedCalls() > missed);
        assertFalse(voice.displayingIncomingCall());
        device.reopen();
        // The badge text must equal the missed count written as a decimal string, for example "3"
        // for three missed calls.
        device.until(() -> missedBadge().equals(String.valueOf(voice.getNumMissedCalls())));

        // the app opened instead of the overlay's answer: the call shows on its screen
        device.home();
        stubbed.server.command("call bob");
        device.until(() -> device.shows("voice_incoming_slider"));
        // Reopening the app while the overlay rings must carry the same incoming call onto
        // VoiceActivity, with its slider still shown.
        device.reopen();
        device.until(() -> device.current() instanceof VoiceActivity && device.shows("voice_incoming_slider"));
    }

    @Test
    public void aCallIsHeldResumedMutedPutOnTheSpeakerGivenKeysAndHungUp() throws Exception {
        inCallWithBob();
        View hold = device.find("voice_controls_hold");
        // Enabled is awaited before each click; the second wait lets the button come back after
        // the hold request before resume is tried.
        device.until(hold::isEnabled);
        hold.performClick();
        device.until(() -> hold.isSelected() && printed().contains("held by alice"));
        device.until(hold::isEnabled);
        hold.performClick();
        device.until(() -> !hold.isSelected() && printed().contains("resumed by alice"));

        // Mute and speaker are each checked both on the AudioManager and on the button's selected
        // state, and each is toggled twice, so the test leaves both off.
        AudioManager audio = (AudioManager) device.current().getSystemService(Context.AUDIO_SERVICE);
        View mute = device.find("voice_controls_mute");
        mute.performClick();
        assertTrue(audio.isMicrophoneMute() && mute.isSelected());
        mute.performClick();
        assertFalse(audio.isMicrophoneMute() || mute.isSelected());
        View speaker = device.find("voice_controls_speaker");
        speaker.performClick();
        assertTrue(audio.isSpeakerphoneOn() && speaker.isSelected());
        speaker.performClick();
        assertFalse(audio.isSpeakerphoneOn() || speaker.isSelected());

        device.tap("voice_controls_keypad");
        device.until(() -> device.shows("keypad_d5"));
        // Each character is sent as a tone during the call, and the server prints one "alice
        // pressed" line per tone, here 5 and #.
        dial("5#");
        device.until(() -> printed().contains("alice pressed 5") && printed().contains("alice pressed #"));
        device.tap("voice_end_call");
        device.until(() -> printed().contains("hung up by alice"));
        device.until(SytetixNavigationActivity.class);
    }

    @Test
    public void aSecondCallIsDeclinedOrEndsTheCallOrHoldsItAndTheSwapResumesTheHeldOne() throws Exception {
        inCallWithBob();
        // While Bob's call is active, a call from Dave brings up the second-call buttons; end_call
        // declines only the new call and leaves Bob connected.
        stubbed.server.command("call dave");
        device.until(() -> device.shows("second_incoming_end_call"));
        device.tap("second_incoming_end_call");
        device.until(() -> printed().contains("declined") && !device.shows("second_incoming_end_call"));
        stubbed.server.command("call erin");
        device.until(() -> device.shows("second_incoming_end_and_answer"));
        // This choice hangs up Bob and answers Erin, leaving one ongoing call with Erin on screen.
        device.tap("second_incoming_end_and_answer");
        device.until(() -> printed().contains("bob hung up by alice") && printed().contains("erin -> alice answered"));
        device.until(() -> voice.getNumOngoingCalls() == 1 && device.current() instanceof VoiceActivity && device.shows("Erin Evans"));
        stubbed.server.command("call dave");
        device.until(() -> device.shows("second_incoming_hold_and_answer"));
        // This choice holds Erin and answers Dave, so two calls are ongoing and the swap button
        // appears.
        device.tap("second_incoming_hold_and_answer");
        device.until(() -> printed().contains("erin -> alice held by alice") && voice.getNumOngoingCalls() == 2);
        device.until(() -> device.shows("voice_swap_calls") && device.find("voice_swap_calls").isEnabled());
        // Swap holds the active call with Dave and resumes the held call with Erin.
        device.tap("voice_swap_calls");
        device.until(() -> printed().contains("dave -> alice held by alice") && printed().contains("erin -> alice resumed by alice"));
        device.until(() -> device.current() instanceof VoiceActivity && device.shows("Erin Evans"));
    }

    /** Taps transfer on the call screen and picks the option of the transfer menu. */
    private void transfer(String option) throws Exception {
        // Waits for transfer to be enabled before clicking, then waits for the chosen option's
        // view to appear in the menu before tapping it.
        View transfer = device.find("voice_controls_transfer");
        device.until(transfer::isEnabled);
        transfer.performClick();
        device.until(() -> device.shows(option));
        device.tap(option);
    }

    @Test
    public void aBlindTransferOnTheKeypadRefusesTheLoopAndHandsTheCallOn() throws Exception {
        inCallWithBob();
        transfer("voice_transfer_menu_blind_keypad_option");
        device.until(PhoneDialerActivity.class);
        dial("1002");
        device.tap("phone_dialer_answer");
        // 1002 is Bob, the party already on the call, so transferring him to himself is refused
        // with the loop toast.
        assertEquals(device.app.getString(R.string.voice_call_transfer_loop_error), ShadowToast.getTextOfLatestToast());
        // Four deletes clear the four digits of 1002 before the valid target is dialed.
        for (int i = 0; i < 4; i++) {
            device.tap("phone_dialer_delete");
        }
        dial("1004");
        device.tap("phone_dialer_answer");
        device.until(() -> printed().contains("transferred: bob now talks to dave"));
        device.until(SytetixNavigationActivity.class);
        assertFalse(voice.callOngoing());
    }

    @Test
    public void aBlindTransferToAPersonFoundBySearchFromTheDirectorysMainScreenHandsTheCallOn() throws Exception {
        inCallWithBob();
        transfer("voice_transfer_menu_blind_user_option");
        device.until(SytetixTransferNavigationActivity.class);
        device.until(() -> device.shows("Dave Davis"));
        // Back leaves the user's unit for the directory's main screen
        device.tap("ab_back");
        device.until(() -> device.shows("Departments"));
        // Searching from the directory's main screen for "dave" brings up Dave Davis, and tapping
        // him hands Bob over at once, with no call to Dave first.
        device.tap("ab_search");
        device.type("ab_search_field", "dave");
        device.until(() -> device.shows("Dave Davis"));
        device.tap("Dave Davis");
        device.until(() -> printed().contains("transferred: bob now talks to dave"));
    }

    @Test
    public void anAttendedTransferToADirectoryPickCallsThemAndCompletesWithTheTransferButton() throws Exception {
        inCallWithBob();
        transfer("voice_transfer_menu_attended_user_option");
        device.until(SytetixTransferNavigationActivity.class);
        device.until(() -> device.shows("Dave Davis"));
        device.tap("Dave Davis");
        device.until(() -> device.current() instanceof VoiceActivity && device.shows("Dave Davis"));
        until("voice_call_status", "Ringing…");
        // Once Dave answers, the transfer button is relabelled to the complete-transfer string,
        // and clicking it joins Bob to Dave and ends Alice's part.
        stubbed.server.command("answer");
        View complete = device.find("voice_controls_transfer");
        device.until(complete::isEnabled);
        assertEquals(device.app.getString(R.string.voice_call_ctrl_transfer_complete), text("voice_controls_transfer_text"));
        complete.performClick();
        device.until(() -> printed().contains("transferred: bob now talks to dave"));
        device.until(SytetixNavigationActivity.class);
        assertFalse(voice.callOngoing());
    }

    @Test
    public void aBluetoothHeadsetTakesTheAudioWhenItConnectsAndOffersTheRoutesAndGivesItBackWhenItGoes() throws Exception {
        inCallWithBob();
        AudioManager audio = (AudioManager) device.app.getSystemService(Context.AUDIO_SERVICE);
        // When the headset connects, the test waits for SCO to come on; the speaker button is then
        // labelled Audio and opens a bottom sheet of routes.
        device.headset(true);
        device.until(audio::isBluetoothScoOn);
        assertEquals(device.app.getString(R.string.voice_call_ctrl_audio), text("voice_controls_speaker_text"));
        device.tap("voice_controls_speaker");
        device.until(() -> device.shows("bottom_sheet_gridview"));
        device.back();
        device.until(() -> !device.shows("bottom_sheet_gridview"));

        // When the headset disconnects, the button's label returns to the speaker string.
        device.headset(false);
        device.until(() -> device.app.getString(R.string.voice_call_ctrl_speaker).equals(text("voice_controls_speaker_text")));
    }
}
