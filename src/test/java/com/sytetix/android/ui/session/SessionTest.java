package com.sytetix.android.ui.session;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.RestrictionsManager;
import android.os.Bundle;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import com.sytetix.android.R;
import com.sytetix.android.TestSytetixApplication;
import com.sytetix.android.lib.service.app.ReconnectionCredentials;
import com.sytetix.android.lib.service.server.SytetixService;
import com.sytetix.android.one.session.SytetixOneLoginActivity;
import com.sytetix.android.one.session.SytetixOnePinLockActivity;
import com.sytetix.android.ui.app.AbstractSytetixApplication;
import com.sytetix.android.ui.widgets.LongTouchDialog;
import com.sytetix.protocol.client.SytetixClient;
import com.sytetix.protocol.vap.VapMessageListener;
import com.sytetix.protocol.vap.datamodel.SytetixCaseInsensitiveString;
import com.sytetix.protocol.vap.message.ErrorMessage;
import com.sytetix.protocol.vap.message.LoginRequest;
import com.sytetix.protocol.vap.message.LoginResponse;
import com.sytetix.stub.server.StubServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.concurrent.Callable;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The splash, login and PIN screens with the app's service and the stub server. */
@RunWith(RobolectricTestRunner.class)
@Config(application = TestSytetixApplication.class)
public class SessionTest {

    private Application app;
    private AbstractSytetixApplication sytetix;
    private StubServer server;
    private SytetixService service;

    @Before
    public void start() throws Exception {
        app = RuntimeEnvironment.getApplication();
        sytetix = AbstractSytetixApplication.getInstance();
        Field state = AbstractSplashScreenActivity.class.getDeclaredField("state");
        state.setAccessible(true);
        state.set(null, AbstractSplashScreenActivity.SplashActivityState.START);
        server = new StubServer(new File("stubs/server/data.json"));
        server.start(0, 0);
        service = Robolectric.buildService(SytetixService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, SytetixService.class), service.onBind(null));
        // the app bound before the service was there
        sytetix.getServiceProxy().bind();
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE);
        manageWith("127.0.0.1:" + server.getHttpPort());
    }

    @After
    public void stop() {
        sytetix.getServiceProxy().unbind();
        service.onDestroy();
        server.stop();
    }

    /** Gives the app its managed configuration, as a device manager would, and configures. */
    private void manageWith(String autoconfig) {
        Bundle restrictions = new Bundle();
        restrictions.putString("server_autoconfig", autoconfig);
        shadowOf((RestrictionsManager) app.getSystemService(Context.RESTRICTIONS_SERVICE)).setApplicationRestrictions(restrictions);
        sytetix.getConfigManager().configure(null, false);
    }

    private void await(Callable<Boolean> done) throws Exception {
        for (int i = 0; i < 300; i++) {
            if (done.call()) {
                return;
            }
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        fail("waited in vain");
    }

    /** The screen the activity went on to. */
    private Class<?> nextStarted(final Activity from) throws Exception {
        final Intent[] next = new Intent[1];
        await(new Callable<Boolean>() {
            public Boolean call() {
                next[0] = shadowOf(from).getNextStartedActivity();
                return next[0] != null;
            }
        });
        return Class.forName(next[0].getComponent().getClassName());
    }

    /** A session token of the stub server, as an earlier login of the app left it. */
    private String sessionToken() throws Exception {
        final SynchronousQueue<String> token = new SynchronousQueue<String>();
        SytetixClient client = new SytetixClient();
        client.getSessionManager().registerLoginListener(new VapMessageListener<LoginRequest, LoginResponse>() {
            public void receivedVapMessage(LoginResponse m) { token.offer(m.getSessionToken()); }
            public void receivedVapError(ErrorMessage m, LoginRequest original) { }
            public void sentVapMessage(LoginRequest m) { }
            public void couldNotDeliverVapMessage(LoginRequest m) { }
        });
        client.connect("127.0.0.1", server.getVapPort());
        client.send(new LoginRequest(new SytetixCaseInsensitiveString("alice"), "alice1", null, null));
        String t = token.poll(5, TimeUnit.SECONDS);
        client.disconnect();
        return t;
    }

    @Test
    public void theSplashWaitsForTheServerThenOpensTheLoginScreen() throws Exception {
        Activity splash = Robolectric.buildActivity(TestSytetixApplication.Splash.class).setup().get();
        assertEquals(SytetixOneLoginActivity.class, nextStarted(splash));
        assertEquals(AbstractSytetixApplication.ServerConnectionState.READY, sytetix.getServerConnectionState());
    }

    @Test
    public void storedCredentialsResumeTheSessionAndGoStraightHome() throws Exception {
        ReconnectionCredentials.storeCredentials(app, new ReconnectionCredentials("alice", "sytetix.local", sessionToken(), "1234"));
        Activity splash = Robolectric.buildActivity(TestSytetixApplication.Splash.class).setup().get();
        assertEquals(TestSytetixApplication.Home.class, nextStarted(splash));
        assertTrue(sytetix.isLoggedIn());
        assertEquals("1234", sytetix.getPin());
    }

    @Test
    public void anUnreachableEndpointShowsTheConfigurationErrorOnTheLoginScreen() throws Exception {
        Robolectric.buildActivity(SytetixOneLoginActivity.class).setup();
        server.stop();
        manageWith("127.0.0.1:" + server.getHttpPort());
        await(new Callable<Boolean>() {
            public Boolean call() {
                return ShadowDialog.getLatestDialog() instanceof LongTouchDialog;
            }
        });
    }

    @Test
    public void aWrongPasswordShowsTheServersErrorAndTheRightOneOpensHome() throws Exception {
        await(new Callable<Boolean>() {
            public Boolean call() {
                return sytetix.getServerConnectionState() == AbstractSytetixApplication.ServerConnectionState.READY;
            }
        });
        SytetixOneLoginActivity login = Robolectric.buildActivity(SytetixOneLoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.login_username)).setText("alice");
        ((EditText) login.findViewById(R.id.login_password)).setText("nope");
        login.findViewById(R.id.login_button).performClick();
        final TextView info = (TextView) login.findViewById(R.id.login_info_text);
        await(new Callable<Boolean>() {
            public Boolean call() {
                return app.getString(R.string.error_10401).equals(info.getText().toString());
            }
        });
        assertFalse(sytetix.isLoggedIn());
        ((EditText) login.findViewById(R.id.login_password)).setText("alice1");
        login.findViewById(R.id.login_button).performClick();
        assertEquals(TestSytetixApplication.Home.class, nextStarted(login));
        assertEquals("Alice Adams", sytetix.getLoggedInUser().getDisplayName());
    }

    @Test
    public void afterTheLockTimeoutThePinIsAskedAndOnlyTheRightOneUnlocks() throws Exception {
        ReconnectionCredentials.storeCredentials(app, new ReconnectionCredentials("alice", "sytetix.local", sessionToken(), null));
        await(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                if (sytetix.getServerConnectionState() == AbstractSytetixApplication.ServerConnectionState.READY) {
                    sytetix.loginWithCredentials();
                }
                return sytetix.isLoggedIn();
            }
        });
        sytetix.setPin("2468");
        sytetix.startPinLockTimer();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(sytetix.getPinLockTimeoutMillis() - 1000));
        assertFalse("before the timeout", sytetix.stopPinLockTimer());
        sytetix.startPinLockTimer();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(sytetix.getPinLockTimeoutMillis()));
        Activity home = Robolectric.buildActivity(TestSytetixApplication.Home.class).setup().get();
        assertEquals(SytetixOnePinLockActivity.class, nextStarted(home));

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
