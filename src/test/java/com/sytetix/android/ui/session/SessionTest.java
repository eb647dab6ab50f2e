package com.sytetix.android.ui.session;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import com.sytetix.android.R;
import com.sytetix.android.StubbedApp;
import com.sytetix.android.TestSytetixApplication;
import com.sytetix.android.lib.service.app.ReconnectionCredentials;
import com.sytetix.android.one.session.SytetixOneLoginActivity;
import com.sytetix.android.one.session.SytetixOnePinLockActivity;
import com.sytetix.android.ui.app.AbstractSytetixApplication;
import com.sytetix.android.ui.widgets.LongTouchDialog;

import org.robolectric.shadows.ShadowDialog;
import com.sytetix.stub.server.StubServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.lang.reflect.Field;
import java.time.Duration;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The splash, login and PIN screens with the app's service and the stub server. */
@RunWith(RobolectricTestRunner.class)
@Config(application = TestSytetixApplication.class)
public class SessionTest {

    private Application app;
    private AbstractSytetixApplication sytetix;
    private StubbedApp stubbed;
    private StubServer server;

    @Before
    public void start() throws Exception {
        app = RuntimeEnvironment.getApplication();
        sytetix = AbstractSytetixApplication.getInstance();
        Field state = AbstractSplashScreenActivity.class.getDeclaredField("state");
        state.setAccessible(true);
        state.set(null, AbstractSplashScreenActivity.SplashActivityState.START);
        stubbed = new StubbedApp();
        server = stubbed.server;
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE);
        stubbed.manageWith("127.0.0.1:" + server.getHttpPort());
    }

    @After
    public void stop() {
        stubbed.stop();
    }

    /** A session token of the stub server, as an earlier login of the app left it. */
    private String sessionToken() throws Exception {
        stubbed.loginElsewhere("alice", "alice1").disconnect();
        return stubbed.lastElsewhereLogin.getSessionToken();
    }

    @Test
    public void theSplashWaitsForTheServerThenOpensTheLoginScreen() throws Exception {
        Activity splash = Robolectric.buildActivity(TestSytetixApplication.Splash.class).setup().get();
        assertEquals(SytetixOneLoginActivity.class, StubbedApp.nextStarted(splash));
        assertEquals(AbstractSytetixApplication.ServerConnectionState.READY, sytetix.getServerConnectionState());
    }

    @Test
    public void storedCredentialsResumeTheSessionAndGoStraightHome() throws Exception {
        ReconnectionCredentials.storeCredentials(app, new ReconnectionCredentials("alice", "sytetix.local", sessionToken(), "1234"));
        Activity splash = Robolectric.buildActivity(TestSytetixApplication.Splash.class).setup().get();
        assertEquals(TestSytetixApplication.Home.class, StubbedApp.nextStarted(splash));
        assertTrue(sytetix.isLoggedIn());
        assertEquals("1234", sytetix.getPin());
    }

    @Test
    public void anUnreachableEndpointShowsTheConfigurationErrorOnTheLoginScreen() throws Exception {
        Robolectric.buildActivity(SytetixOneLoginActivity.class).setup();
        server.stop();
        stubbed.manageWith("127.0.0.1:" + server.getHttpPort());
        StubbedApp.await(() -> ShadowDialog.getLatestDialog() instanceof LongTouchDialog);
    }

    @Test
    public void aWrongPasswordShowsTheServersErrorAndTheRightOneOpensHome() throws Exception {
        StubbedApp.await(() -> sytetix.getServerConnectionState() == AbstractSytetixApplication.ServerConnectionState.READY);
        SytetixOneLoginActivity login = Robolectric.buildActivity(SytetixOneLoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.login_username)).setText("alice");
        ((EditText) login.findViewById(R.id.login_password)).setText("nope");
        login.findViewById(R.id.login_button).performClick();
        final TextView info = (TextView) login.findViewById(R.id.login_info_text);
        StubbedApp.await(() -> app.getString(R.string.error_10401).equals(info.getText().toString()));
        assertFalse(sytetix.isLoggedIn());
        ((EditText) login.findViewById(R.id.login_password)).setText("alice1");
        login.findViewById(R.id.login_button).performClick();
        assertEquals(TestSytetixApplication.Home.class, StubbedApp.nextStarted(login));
        assertEquals("Alice Adams", sytetix.getLoggedInUser().getDisplayName());
    }

    @Test
    public void afterTheLockTimeoutThePinIsAskedAndOnlyTheRightOneUnlocks() throws Exception {
        stubbed.logIn("alice", "alice1");
        sytetix.setPin("2468");
        ActivityController<TestSytetixApplication.Home> home = Robolectric.buildActivity(TestSytetixApplication.Home.class).setup();
        // away for less than the lock timeout: no PIN
        home.pause().stop();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(sytetix.getPinLockTimeoutMillis() - 1000));
        home.restart().resume();
        assertNull(shadowOf(home.get()).getNextStartedActivity());
        // away for the lock timeout: the PIN is asked
        home.pause().stop();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(sytetix.getPinLockTimeoutMillis()));
        home.restart().resume();
        assertEquals(SytetixOnePinLockActivity.class, StubbedApp.nextStarted(home.get()));

        SytetixOnePinLockActivity pin = Robolectric.buildActivity(SytetixOnePinLockActivity.class).setup().get();
        ((EditText) pin.findViewById(R.id.pin_entry)).setText("1111");
        pin.findViewById(R.id.pin_unlock_button).performClick();
        assertFalse(pin.isFinishing());
        assertEquals(app.getString(R.string.pin_wrong), ((TextView) pin.findViewById(R.id.pin_error)).getText().toString());
        ((EditText) pin.findViewById(R.id.pin_entry)).setText("2468");
        pin.findViewById(R.id.pin_unlock_button).performClick();
        assertTrue(pin.isFinishing());
    }
}
