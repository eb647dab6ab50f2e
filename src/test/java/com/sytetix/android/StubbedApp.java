package com.sytetix.android;

import android.os.Looper;

import com.sytetix.android.lib.service.app.ReconnectionCredentials;
import com.sytetix.android.lib.service.server.SytetixService;
import com.sytetix.android.lib.storage.voice.CallStorage;
import com.sytetix.android.one.navigation.SytetixNavigationActivity;
import com.sytetix.android.one.voice.BluetoothController;
import com.sytetix.android.ui.app.AbstractSytetixApplication;
import com.sytetix.android.ui.interapp.InterappLogout;
import com.sytetix.protocol.client.SytetixClient;
import com.sytetix.protocol.vap.VapMessageListener;
import com.sytetix.protocol.vap.datamodel.SytetixCaseInsensitiveString;
import com.sytetix.protocol.vap.message.ErrorMessage;
import com.sytetix.protocol.vap.message.LoginRequest;
import com.sytetix.protocol.vap.message.LoginResponse;
import com.sytetix.protocol.vap.message.VapMessage;
import com.sytetix.stub.server.StubServer;

import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.time.Duration;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * The app under test with the stub server and the app's service, run as Android would run them.
 */
public class StubbedApp {

    public final AbstractSytetixApplication app = AbstractSytetixApplication.getInstance();
    public final StubServer server;
    public final Device device;
    private final SytetixService service;

    private final PrintStream console = System.out;
    private final ByteArrayOutputStream printed = new ByteArrayOutputStream();

    public StubbedApp() throws Exception {
        // the console shows what the stub server prints, and the test reads it
        System.setOut(new PrintStream(new FilterOutputStream(console) {
            @Override
            public void write(int b) throws IOException {
                printed.write(b);
                super.write(b);
            }
        }, true));
        server = new StubServer(new File("stubs/server/data.json"));
        server.start(0, 0);
        device = new Device();
        service = device.service;
    }

    /** Gives the app its managed configuration, as a device manager would. */
    public void manageWith(String autoconfig) {
        device.manageWith(autoconfig);
    }

    /**
     * The user logged in before (the session token the server gave is stored, no PIN): the launcher
     * resumes the session and opens the navigation screen.
     */
    public SytetixNavigationActivity launchLoggedIn(String user) throws Exception {
        return launchLoggedIn(user, null);
    }

    /** As {@link #launchLoggedIn(String)}, with the PIN the user set. */
    public SytetixNavigationActivity launchLoggedIn(String user, String pin) throws Exception {
        manageWith("127.0.0.1:" + server.getHttpPort());
        loginElsewhere(user, user + "1").disconnect();
        ReconnectionCredentials.storeCredentials(app, new ReconnectionCredentials(user, "sytetix.local", lastElsewhereLogin.getSessionToken(), pin));
        device.launch();
        return device.until(SytetixNavigationActivity.class);
    }

    /** Records each answer a request gets, the request itself when it could not be delivered. */
    public static class Answers<S extends VapMessage, R extends VapMessage> implements VapMessageListener<S, R> {
        public final BlockingQueue<VapMessage> queue = new LinkedBlockingQueue<VapMessage>();
        /** The request the last error answered, or null. */
        public volatile S original;

        public void receivedVapMessage(R m) { queue.add(m); }
        public void receivedVapError(ErrorMessage m, S original) { this.original = original; queue.add(m); }
        public void sentVapMessage(S m) { }
        public void couldNotDeliverVapMessage(S m) { queue.add(m); }

        public VapMessage next() throws InterruptedException {
            return queue.poll(5, TimeUnit.SECONDS);
        }
    }

    /** The user logs in on another device: its own client, logged in. */
    public SytetixClient loginElsewhere(String user, String password) throws Exception {
        SytetixClient client = new SytetixClient();
        Answers<LoginRequest, LoginResponse> login = new Answers<LoginRequest, LoginResponse>();
        client.getSessionManager().registerLoginListener(login);
        client.connect("127.0.0.1", server.getVapPort());
        client.send(new LoginRequest(new SytetixCaseInsensitiveString(user), password, null, null));
        lastElsewhereLogin = (LoginResponse) login.next();
        return client;
    }

    /** The answer to the last login on another device. */
    public LoginResponse lastElsewhereLogin;

    /** What the stub server printed so far. */
    public String printed() {
        return printed.toString();
    }

    public void stop() {
        service.setAppHandler(null);
        service.onDestroy();
        server.stop();
        System.setOut(console);
        // the process ends: the calls, their history and a logout under way go with it; the next
        // app starts with no managed configuration
        app.getVoiceInfo().dispose();
        Device.ManagedConfiguration.reset();
        InterappLogout.INSTANCE.reset();
        ReflectionHelpers.setStaticField(CallStorage.class, "instance", null);
        ReflectionHelpers.setStaticField(BluetoothController.class, "instance", null);
    }

    /** Runs the main looper, while the network answers, until done. */
    public static void await(Callable<Boolean> done) throws Exception {
        for (int i = 0; i < 300; i++) {
            if (done.call()) {
                return;
            }
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        fail("waited in vain");
    }
}
