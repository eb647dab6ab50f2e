package com.sytetix.android.one.voice;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.sytetix.android.R;
import com.sytetix.android.StubbedApp;
import com.sytetix.android.TestSytetixApplication;
import com.sytetix.android.lib.storage.directory.DirectoryNode;
import com.sytetix.android.lib.storage.voice.CallStorage;
import com.sytetix.android.lib.voice.VoiceInfoManager;
import com.sytetix.android.one.voice.controls.CallSlider;
import com.sytetix.android.ui.util.CallInfoUtil;
import com.sytetix.protocol.vap.datamodel.User;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowChoreographer;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import static com.sytetix.android.StubbedApp.await;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The call screen with the app's service, the SIP stand-in and the stub server's console as the other person. */
@RunWith(RobolectricTestRunner.class)
@Config(application = TestSytetixApplication.class)
public class VoiceScreenTest {

    private StubbedApp stubbed;
    private VoiceInfoManager voice;
    private ActivityController<TestSytetixApplication.Home> home;
    private ActivityController<VoiceActivity> screen;
    private final ByteArrayOutputStream printed = new ByteArrayOutputStream();
    private PrintStream console;

    @Before
    public void start() throws Exception {
        console = System.out;
        System.setOut(new PrintStream(printed, true) {
            @Override
            public void write(byte[] b, int off, int len) {
                super.write(b, off, len);
                console.write(b, off, len);
            }
        });
        // the ringing phone and the slider's arrows never stop: frames only as the clock advances
        ShadowChoreographer.setPaused(true);
        stubbed = new StubbedApp();
        shadowOf(stubbed.app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        stubbed.logIn("alice", "alice1");
        voice = stubbed.app.getVoiceInfo();
        home = Robolectric.buildActivity(TestSytetixApplication.Home.class).setup();
    }

    @After
    public void stop() {
        stubbed.stop();
        System.setOut(console);
    }

    /** The call screen the app started comes over the home screen. */
    private VoiceActivity open() throws Exception {
        Intent intent = StubbedApp.nextStartedIntent(home.get());
        home.pause();
        screen = Robolectric.buildActivity(VoiceActivity.class, intent).setup();
        return screen.get();
    }

    /** The call screen finishes and the home screen is back. */
    private void closed() throws Exception {
        await(screen.get()::isFinishing);
        screen.pause().stop().destroy();
        home.resume();
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** Bob is called from the directory and answers. */
    private VoiceActivity callBob() throws Exception {
        DirectoryNode bob = new DirectoryNode(new User("u2", "1002", "Bob Brown"));
        assertTrue(home.get().startOutgoingCall(CallInfoUtil.getCallableInfoForUser(bob).createVoiceCallUser(bob), false));
        VoiceActivity call = open();
        assertEquals("Bob Brown", text(call, R.id.voice_bparty_full_name));
        await(() -> text(call, R.id.voice_call_status).equals("Ringing…"));
        stubbed.server.command("answer");
        await(() -> text(call, R.id.voice_call_status).matches("00:00:0\\d"));
        return call;
    }

    @Test
    public void anOutgoingCallRingsConnectsWithATimerAndTheFarEndsHangUpEndsIt() throws Exception {
        VoiceActivity call = callBob();
        assertTrue(voice.callOngoing());
        stubbed.server.command("hangup");
        closed();
        assertFalse(voice.callOngoing());
    }

    @Test
    public void holdResumeMuteAndSpeakerFromTheControls() throws Exception {
        VoiceActivity call = callBob();
        View hold = call.findViewById(R.id.voice_controls_hold);
        await(hold::isEnabled);
        hold.performClick();
        await(hold::isSelected);
        assertTrue(printed.toString().contains("held by alice"));
        await(hold::isEnabled);
        hold.performClick();
        await(() -> !hold.isSelected());
        assertTrue(printed.toString().contains("resumed by alice"));

        AudioManager audio = (AudioManager) call.getSystemService(Context.AUDIO_SERVICE);
        View mute = call.findViewById(R.id.voice_controls_mute);
        mute.performClick();
        assertTrue(audio.isMicrophoneMute() && mute.isSelected());
        mute.performClick();
        assertFalse(audio.isMicrophoneMute() || mute.isSelected());
        View speaker = call.findViewById(R.id.voice_controls_speaker);
        speaker.performClick();
        assertTrue(audio.isSpeakerphoneOn() && speaker.isSelected());
        speaker.performClick();
        assertFalse(audio.isSpeakerphoneOn() || speaker.isSelected());
        stubbed.server.command("hangup");
        closed();
    }

    @Test
    public void anIncomingCallIsAcceptedWithTheSliderOrClosedByTheCallersCancelAsMissed() throws Exception {
        stubbed.server.command("call bob");
        VoiceActivity ringing = open();
        assertEquals("Bob Brown", text(ringing, R.id.voice_incoming_bparty_full_name));
        assertTrue(shadowOf(stubbed.app.getSystemService(android.os.Vibrator.class)).isVibrating());
        View knob = ((CallSlider) ringing.findViewById(R.id.voice_incoming_slider)).getAcceptKnob();
        await(() -> knob.getWidth() > 0);
        long t = SystemClock.uptimeMillis();
        knob.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
        knob.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 1000, 10, 0));
        knob.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 1000, 10, 0));
        await(voice::callOngoing);
        assertNotNull(ringing.findViewById(R.id.voice_end_call));
        assertFalse(voice.displayingIncomingCall());
        stubbed.server.command("hangup");
        closed();

        stubbed.app.getServiceProxy().voiceRequestCallHistory(30, true);
        await(() -> CallStorage.getInstance().getCallNb() > 0);
        int missed = voice.getNumMissedCalls();
        stubbed.server.command("call bob");
        open();
        stubbed.server.command("cancel");
        closed();
        assertFalse(voice.displayingIncomingCall());
        await(() -> voice.getNumMissedCalls() == missed + 1);
    }
}
