package com.sytetix.android.ui.session;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import com.sytetix.android.R;
import com.sytetix.android.Device;
import com.sytetix.android.StubbedApp;
import com.sytetix.android.one.navigation.SytetixNavigationActivity;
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
public class SessionTest {

    private Application app;
    private AbstractSytetixApplication sytetix;
    private StubbedApp stubbed;
    private StubServer server;
    private Device device;

    @Before
    public void start() throws Exception {
        app = RuntimeEnvironment.getApplication();
        sytetix = AbstractSytetixApplication.getInstance();
        Field state = AbstractSplashScreenActivity.class.getDeclaredField("state");
        state.setAccessible(true);
        state.set(null, AbstractSplashScreenActivity.SplashActivityState.START);
        stubbed = new StubbedApp();
        server = stubbed.server;
        device = stubbed.device;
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
    public void theLauncherConfiguresWaitsForTheServerAndLogsInOnlyWithTheRightPassword() throws Exception {
        device.launch();
        device.until(SytetixOneLoginActivity.class);
        assertEquals(AbstractSytetixApplication.ServerConnectionState.READY, sytetix.getServerConnectionState());
        device.type("login_username", "alice");
        device.type("login_password", "nope");
        device.tap("login_button");
        device.until(() -> app.getString(R.string.error_10401).equals(((TextView) device.find("login_info_text")).getText().toString()));
        assertFalse(sytetix.isLoggedIn());
        device.type("login_password", "alice1");
        device.tap("login_button");
        device.until(SytetixNavigationActivity.class);
        assertEquals("Alice Adams", sytetix.getLoggedInUser().getDisplayName());
    }

    @Test
    public void storedCredentialsResumeTheSessionAndGoStraightHome() throws Exception {
        ReconnectionCredentials.storeCredentials(app, new ReconnectionCredentials("alice", "sytetix.local", sessionToken(), "1234"));
        device.launch();
        device.until(SytetixNavigationActivity.class);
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
    public void afterTheLockTimeoutThePinIsAskedAndOnlyTheRightOneUnlocks() throws Exception {
        ReconnectionCredentials.storeCredentials(app, new ReconnectionCredentials("alice", "sytetix.local", sessionToken(), "2468"));
        device.launch();
        device.until(SytetixNavigationActivity.class);
        // away for less than the lock timeout: no PIN
        device.home();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(sytetix.getPinLockTimeoutMillis() - 1000));
        device.reopen();
        device.settle(0.2);
        assertTrue(device.current() instanceof SytetixNavigationActivity);
        // away for the lock timeout: the PIN is asked
        device.home();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(sytetix.getPinLockTimeoutMillis()));
        device.reopen();
        device.until(SytetixOnePinLockActivity.class);
        device.type("pin_entry", "1111");
        device.tap("pin_unlock_button");
        device.settle(0.2);
        assertEquals(app.getString(R.string.pin_wrong), ((TextView) device.find("pin_error")).getText().toString());
        device.type("pin_entry", "2468");
        device.tap("pin_unlock_button");
        device.until(SytetixNavigationActivity.class);
    }
}
