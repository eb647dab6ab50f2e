/*
 * Runs the client against a StubServer loaded from stubs/server/data.json and checks how answers
 * and failures reach the session listeners. Each test gets a fresh server and client from start,
 * and stop disconnects the client before stopping the server. A failed request comes back to its
 * listener in one of two ways: as an ErrorMessage that keeps the request it answers as original,
 * or as the request object itself when it could not be delivered.
 */
package com.sytetix.protocol.client;

import com.sytetix.android.StubbedApp.Answers;
import com.sytetix.protocol.vap.datamodel.ServerErrorCodes;
import com.sytetix.protocol.vap.datamodel.SytetixCaseInsensitiveString;
import com.sytetix.protocol.vap.message.Ack;
import com.sytetix.protocol.vap.message.ErrorMessage;
import com.sytetix.protocol.vap.message.LoginRequest;
import com.sytetix.protocol.vap.message.LoginResponse;
import com.sytetix.protocol.vap.message.LogoutRequest;
import com.sytetix.stub.server.StubServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.*;

public class SytetixClientTest {

    private StubServer server;
    private SytetixClient client;
    private final Answers<LoginRequest, LoginResponse> login = new Answers<LoginRequest, LoginResponse>();

    @Before
    public void start() throws Exception {
        server = new StubServer(new File("stubs/server/data.json"));
        server.start(0, 0);
        client = new SytetixClient();
        client.getSessionManager().registerLoginListener(login);
    }

    @After
    public void stop() {
        client.disconnect();
        server.stop();
    }

    private LoginRequest passwordLogin(String password) {
        return new LoginRequest(new SytetixCaseInsensitiveString("Alice"), password, null, null);
    }

    @Test
    public void wrongPasswordReachesTheErrorWithTheOriginalRequest() throws Exception {
        client.connect("127.0.0.1", server.getVapPort());
        LoginRequest request = passwordLogin("wrong");
        // The stub connection finds no account for this password and answers with
        // INVALID_CREDENTIALS, which the client hands to the login listener.
        client.send(request);
        assertEquals(ServerErrorCodes.INVALID_CREDENTIALS, ((ErrorMessage) login.next()).getErrorCode().intValue());
        assertSame(request, login.original);

        // an error that answers no pending request reaches the listener of its kind with no original
        Answers<LogoutRequest, Ack> logout = new Answers<LogoutRequest, Ack>();
        client.getSessionManager().registerLogoutListener(logout);
        // The failed login left the stub connection's account null, so it rejects this logout with
        // NOT_LOGGED_IN before it looks at the message type.
        client.send(new LogoutRequest());
        assertEquals(ServerErrorCodes.NOT_LOGGED_IN, ((ErrorMessage) logout.next()).getErrorCode().intValue());
    }

    @Test
    public void requestsAreUndeliveredWhileTheServerIsDownOrWhenTheConnectionDrops() throws Exception {
        LoginRequest request = passwordLogin("alice1");
        // No connect call has been made yet, so the listener gets this request object back as
        // undelivered instead of an ErrorMessage.
        client.send(request);
        assertSame(request, login.next());

        // a server that reads the request and hangs up without an answer
        try (ServerSocket silent = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            client.connect("127.0.0.1", silent.getLocalPort());
            final BlockingQueue<Boolean> lost = new LinkedBlockingQueue<Boolean>();
            client.setConnectionListener(() -> lost.add(true));
            try (Socket s = silent.accept()) {
                client.send(request);
                // readLine waits until the client has written its line, so the request is on the
                // wire before the try block closes the socket.
                new BufferedReader(new InputStreamReader(s.getInputStream())).readLine();
            }
            // The request was written but never answered, so the drop still hands it back to the
            // login listener; the poll allows five seconds for the loss to be reported.
            assertSame(request, login.next());
            assertNotNull(lost.poll(5, TimeUnit.SECONDS));
            assertFalse(client.isConnected());
        }
    }
}
