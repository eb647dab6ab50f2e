/*
 * Runs the app's splash, login, PIN, lock and logout screens against the stub server. Before each
 * test, the stub server's HTTP endpoint is set up as the managed configuration. Tests either
 * launch the app and log in through the screens, or start from the stubbed app's logged-in launch
 * with a PIN. Main-looper time is advanced to cross the PIN lock timeout. Server commands close or
 * force-disconnect the session, and the tests read the app's connection state, login state and
 * stored reconnection credentials to check each outcome.
 */
package com.sytetix.android.ui.session;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.sytetix.android.Device;
import com.sytetix.android.R;
import com.sytetix.android.StubbedApp;
import com.sytetix.android.lib.service.app.ReconnectionCredentials;
import com.sytetix.android.one.navigation.SytetixNavigationActivity;
import com.sytetix.android.one.notification.SytetixOneLockScreenActivity;
import com.sytetix.android.one.session.SytetixOneLoginActivity;
import com.sytetix.android.one.session.SytetixOnePinLockActivity;
import com.sytetix.android.one.session.SytetixOneSplashScreenActivity;
import com.sytetix.android.one.voice.VoiceActivity;
import com.sytetix.android.ui.app.AbstractSytetixApplication;
import com.sytetix.android.ui.menu.settings.PinLockSetActivity;
import com.sytetix.android.util.ErrorUtil;
import com.sytetix.stub.server.StubServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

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
        stubbed = new StubbedApp();
        server = stubbed.server;
        device = stubbed.device;
        // The managed configuration points the app's auto-configuration at the stub server's HTTP
        // port.
        stubbed.manageWith("127.0.0.1:" + server.getHttpPort());
    }

    @After
    public void stop() {
        stubbed.stop();
    }

    @Test
    public void theLauncherConfiguresWaitsForTheServerAndLogsInOnlyWithTheRightPassword() throws Exception {
        device.launch();
        device.until(SytetixOneLoginActivity.class);
        // The login screen appears only once the server connection is READY.
        assertEquals(AbstractSytetixApplication.ServerConnectionState.READY, sytetix.getServerConnectionState());
        device.type("login_username", "alice");
        device.type("login_password", "nope");
        device.tap("login_button");
        // A wrong password shows the login error and leaves the user logged out.
        device.until(() -> app.getString(R.string.error_10401).equals(((TextView) device.find("login_info_text")).getText().toString()));
        assertFalse(sytetix.isLoggedIn());
        device.type("login_password", "alice1");
        device.tap("login_button");
        device.until(SytetixNavigationActivity.class);
        assertEquals("Alice Adams", sytetix.getLoggedInUser().getDisplayName());
    }

    @Test
    public void anUnreachableEndpointShowsTheConfigurationErrorOnTheLoginScreenUntilALongTouchSkipsItAndALoginSaysSo() throws Exception {
        // The server is stopped before launch, so the configured endpoint cannot be reached.
        server.stop();
        device.launch();
        device.until(SytetixOneLoginActivity.class);
        // the retry fails too, with the login screen in front
        device.until(() -> device.shows(app.getString(R.string.error_108)));
        device.longTap(app.getString(R.string.error_108));
        // A long touch on the error dismisses it.
        device.until(() -> !device.shows(app.getString(R.string.error_108)));
        // a login that can't be sent says so
        device.type("login_username", "alice");
        device.type("login_password", "alice1");
        device.tap("login_button");
        // With no server, a login attempt shows the connection-failure status in the info text.
        device.until(() -> app.getString(R.string.conn_status_server_connection_failed).equals(((TextView) device.find("login_info_text")).getText().toString()));
    }

    @Test
    public void thePinChangedOnTheMenuIsAskedAfterTheLockTimeoutAndOnlyItUnlocks() throws Exception {
        stubbed.launchLoggedIn("alice", "1357");
        device.tap("tab_menu");
        device.until(() -> device.shows("Change PIN"));
        device.tap("Change PIN");
        device.until(PinLockSetActivity.class);
        device.type("pin_set_old", "1357");
        device.type("pin_set_new", "2468");
        device.type("pin_set_confirm", "2468");
        device.tap("pin_set_save");
        device.until(SytetixNavigationActivity.class);
        // away for less than the lock timeout: no PIN
        device.home();
        // Going home for one second less than the lock timeout must not ask for the PIN on return.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(sytetix.getPinLockTimeoutMillis() - 1000));
        device.reopen();
        device.settle(0.2);
        assertTrue(device.current() instanceof SytetixNavigationActivity);
        // away for the lock timeout: the PIN is asked
        device.home();
        // Going home for exactly the lock timeout is enough to ask for the PIN.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(sytetix.getPinLockTimeoutMillis()));
        device.reopen();
        device.until(SytetixOnePinLockActivity.class);
        device.type("pin_entry", "1111");
        device.tap("pin_unlock_button");
        device.settle(0.2);
        // A wrong PIN shows the error and keeps the PIN screen up.
        assertEquals(app.getString(R.string.pin_wrong), ((TextView) device.find("pin_error")).getText().toString());
        device.type("pin_entry", "2468");
        device.tap("pin_unlock_button");
        device.until(SytetixNavigationActivity.class);
    }

    /** Alice logs in on the login screen. */
    private void logIn() throws Exception {
        device.type("login_username", "alice");
        device.type("login_password", "alice1");
        device.tap("login_button");
        device.until(SytetixNavigationActivity.class);
    }

    /** The person confirms the logout; the login screen comes. */
    private void confirmLogout() throws Exception {
        // button1 is the positive button of the confirmation dialog.
        device.until(() -> device.shows("button1"));
        device.tap("button1");
        device.until(SytetixOneLoginActivity.class);
        assertFalse(sytetix.isLoggedIn());
        // Logging out also removes the stored reconnection credentials, so the session cannot be
        // resumed.
        assertFalse(ReconnectionCredentials.existCredentials(app));
    }

    @Test
    @Config(qualifiers = "w360dp-h1000dp")
    public void thePinScreensLinkOrTheMenuLogsOut() throws Exception {
        stubbed.launchLoggedIn("alice", "2468");
        device.home();
        // Waiting out the lock timeout brings up the PIN screen, and its logout link is tested
        // first.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(sytetix.getPinLockTimeoutMillis()));
        device.reopen();
        device.until(SytetixOnePinLockActivity.class);
        device.tap("label_logout");
        confirmLogout();
        logIn();
        device.tap("tab_menu");
        device.until(() -> shows(app.getString(R.string.logout)));
        device.tap(app.getString(R.string.logout));
        confirmLogout();
    }

    @Test
    public void aForcedLogoutLinkFromAnotherAppLogsOutRejectingTheAnnouncedCall() throws Exception {
        stubbed.launchLoggedIn("alice", null);
        server.command("call bob");
        device.until(VoiceActivity.class);
        assertTrue(sytetix.getVoiceInfo().displayingIncomingCall());
        device.open("sytetix://logout?force=true");
        device.until(SytetixOneLoginActivity.class);
        device.settle(1);
        assertTrue(device.current() instanceof SytetixOneLoginActivity);
        assertFalse(sytetix.isLoggedIn());
        assertFalse(ReconnectionCredentials.existCredentials(app));
        assertFalse(sytetix.getVoiceInfo().displayingIncomingCall());
        // The server's answer shows the logout rejected the ringing call rather than leaving it
        // for the server to cancel.
        assertEquals("no incoming call ringing", server.command("cancel"));
    }

    @Test
    @Config(qualifiers = "w360dp-h1000dp")
    public void theScreenGoingOffLocksAndUnlockingReturnsToTheSameScreen() throws Exception {
        SytetixNavigationActivity nav = stubbed.launchLoggedIn("alice", null);
        device.tap("tab_menu");
        // Turning the screen off brings up the lock screen and marks the app as locked.
        device.screen(false);
        device.until(SytetixOneLockScreenActivity.class);
        assertTrue(sytetix.isScreenLocked());
        device.screen(true);
        device.tap("lock_screen_unlock");
        device.until(SytetixNavigationActivity.class);
        // Unlocking returns to the same navigation activity instance, still on the Menu tab.
        assertSame(nav, device.current());
        assertFalse(sytetix.isScreenLocked());
        assertTrue(shows(app.getString(R.string.logout)));
    }

    private boolean shows(String idOrText) {
        try {
            return device.find(idOrText).isShown();
        } catch (IllegalArgumentException e) {
            return false;
        }
    }

    /** The reason the disconnected state shows, or null when it does not show. */
    private String disconnected() {
        return shows("disconnected_reason") ? ((TextView) device.find("disconnected_reason")).getText().toString() : null;
    }

    @Test
    public void aLostConnectionOrForcedDisconnectShowsTheDisconnectedStateUntilTheSessionContinues() throws Exception {
        stubbed.launchLoggedIn("alice", null);
        server.command("close");
        // A closed connection shows the disconnected reason, then the session reconnects on its
        // own and the reason disappears.
        device.until(() -> app.getString(R.string.conn_status_disconnected).equals(disconnected()));
        device.until(() -> disconnected() == null && sytetix.getServerConnectionState() == AbstractSytetixApplication.ServerConnectionState.AUTHENTICATED);
        server.command("disconnect 12345");
        // A forced disconnect with this code shows its message, and the session still continues.
        device.until(() -> ErrorUtil.getForcedDisconnectMessage(app, 12345).equals(disconnected()));
        device.until(() -> disconnected() == null && sytetix.getServerConnectionState() == AbstractSytetixApplication.ServerConnectionState.AUTHENTICATED);
        assertTrue(device.current() instanceof SytetixNavigationActivity);
        // A forced disconnect with this code instead ends the session and returns to the login
        // screen.
        server.command("disconnect 10409");
        device.until(SytetixOneLoginActivity.class);
        assertFalse(sytetix.isLoggedIn());
        // the reason stays once the service is connected again
        int announced = stubbed.printed().split("\"announce\"").length;
        device.until(() -> stubbed.printed().split("\"announce\"").length > announced);
        device.settle(1);
        // After the service connects again and a second passes, the login screen still shows the
        // forced-disconnect reason.
        assertEquals(app.getString(R.string.forced_disconnect_10409), ((TextView) device.find("login_info_text")).getText().toString());
    }

    @Test
    public void removingTheTaskRelaunchesTheSplashWhichResumesTheSession() throws Exception {
        stubbed.launchLoggedIn("alice", null);
        device.removeTask();
        shadowOf(Looper.getMainLooper()).idle();
        // Removing the task schedules the splash screen to start in a new task.
        Intent relaunch = shadowOf(app).peekNextStartedActivity();
        assertEquals(SytetixOneSplashScreenActivity.class.getName(), relaunch.getComponent().getClassName());
        assertTrue((relaunch.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        device.until(() -> !device.isEmpty());
        device.until(SytetixNavigationActivity.class);
        // Once the splash has resumed the session on the navigation screen, the restarting flag is
        // cleared.
        assertFalse(sytetix.getSharedPrefs().isRestarting());
    }
}
