package com.sytetix.protocol.client;

import com.sytetix.protocol.vap.VapMessageListener;
import com.sytetix.protocol.vap.datamodel.Location;
import com.sytetix.protocol.vap.datamodel.ServerErrorCodes;
import com.sytetix.protocol.vap.datamodel.SytetixCaseInsensitiveString;
import com.sytetix.protocol.vap.message.Ack;
import com.sytetix.protocol.vap.message.ErrorMessage;
import com.sytetix.protocol.vap.message.ForcedDisconnect;
import com.sytetix.protocol.vap.message.LoginRequest;
import com.sytetix.protocol.vap.message.LoginResponse;
import com.sytetix.protocol.vap.message.LogoutRequest;
import com.sytetix.protocol.vap.message.NullMessage;
import com.sytetix.protocol.vap.message.VapMessage;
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

public class SytetixClientTest
{
	/** Records every callback as "kind", the message and the original request. */
	static class Recorder<S extends VapMessage, R extends VapMessage> implements VapMessageListener<S, R>
	{
		final BlockingQueue<Object[]> events = new LinkedBlockingQueue<Object[]>();

		public void receivedVapMessage(R m)						{	events.add(new Object[]{"received", m, null});	}
		public void receivedVapError(ErrorMessage m, S original)	{	events.add(new Object[]{"error", m, original});	}
		public void sentVapMessage(S m)							{	events.add(new Object[]{"sent", m, null});	}
		public void couldNotDeliverVapMessage(S m)				{	events.add(new Object[]{"undelivered", m, null});	}

		Object[] next(String kind) throws InterruptedException
		{
			while (true)
			{
				Object[] e = events.poll(5, TimeUnit.SECONDS);
				assertNotNull("no " + kind, e);
				if (e[0].equals(kind)) return e;
			}
		}
	}

	private StubServer server;
	private SytetixClient client;
	private final Recorder<LoginRequest, LoginResponse> login = new Recorder<LoginRequest, LoginResponse>();

	@Before
	public void start() throws Exception
	{
		server = new StubServer(new File("stubs/server/data.json"));
		server.start(0, 0);
		client = new SytetixClient();
		client.getSessionManager().registerLoginListener(login);
	}

	@After
	public void stop()
	{
		client.disconnect();
		server.stop();
	}

	private LoginRequest passwordLogin(String password)
	{
		return new LoginRequest(new SytetixCaseInsensitiveString("Alice"), password, null, null);
	}

	@Test
	public void loginGivesTheUserAndASessionTokenThatLogsInAgain() throws Exception
	{
		client.connect("127.0.0.1", server.getVapPort());
		LoginRequest request = passwordLogin("alice1");
		client.send(request);
		assertSame(request, login.next("sent")[1]);
		LoginResponse response = (LoginResponse)login.next("received")[1];
		assertEquals(request.getMsgKey(), response.getMsgKey());
		assertTrue(response.isVerified());
		assertEquals("1001", response.getUser().getExtension());
		assertTrue(response.getUser().getDirectoryLandingSpot() instanceof Location);
		assertNotNull(response.getSessionToken());

		client.send(new LoginRequest(new SytetixCaseInsensitiveString("alice"), null, response.getSessionToken(), null));
		assertEquals("Alice Adams", ((LoginResponse)login.next("received")[1]).getUser().getDisplayName());
	}

	@Test
	public void wrongPasswordReachesTheErrorWithTheOriginalRequest() throws Exception
	{
		client.connect("127.0.0.1", server.getVapPort());
		LoginRequest request = passwordLogin("wrong");
		client.send(request);
		Object[] e = login.next("error");
		assertEquals(ServerErrorCodes.INVALID_CREDENTIALS, ((ErrorMessage)e[1]).getErrorCode().intValue());
		assertSame(request, e[2]);

		// an error that answers no pending request reaches the listener of its kind with no original
		Recorder<LogoutRequest, Ack> logout = new Recorder<LogoutRequest, Ack>();
		client.getSessionManager().registerLogoutListener(logout);
		client.send(new LogoutRequest());
		e = logout.next("error");
		assertEquals(ServerErrorCodes.NOT_LOGGED_IN, ((ErrorMessage)e[1]).getErrorCode().intValue());
	}

	@Test
	public void requestsAreUndeliveredWhileTheServerIsDownOrWhenTheConnectionDrops() throws Exception
	{
		LoginRequest request = passwordLogin("alice1");
		client.send(request);
		assertSame(request, login.next("undelivered")[1]);

		// a server that reads the request and hangs up without an answer
		try (ServerSocket silent = new ServerSocket(0, 1, InetAddress.getLoopbackAddress()))
		{
			client.connect("127.0.0.1", silent.getLocalPort());
			final BlockingQueue<Boolean> lost = new LinkedBlockingQueue<Boolean>();
			client.setConnectionListener(new SytetixClient.ConnectionListener()
			{
				public void connectionLost()	{	lost.add(true);	}
			});
			try (Socket s = silent.accept())
			{
				client.send(request);
				login.next("sent");
				new BufferedReader(new InputStreamReader(s.getInputStream())).readLine();
			}
			assertSame(request, login.next("undelivered")[1]);
			assertNotNull(lost.poll(5, TimeUnit.SECONDS));
			assertFalse(client.isConnected());
		}
	}

	@Test
	public void forcedDisconnectReachesItsListener() throws Exception
	{
		Recorder<NullMessage, ForcedDisconnect> forced = new Recorder<NullMessage, ForcedDisconnect>();
		client.getSessionManager().registerForcedDisconnectListener(forced);
		client.connect("127.0.0.1", server.getVapPort());
		client.send(passwordLogin("alice1"));
		login.next("received");
		server.command("disconnect " + ServerErrorCodes.LOGGED_IN_ELSEWHERE);
		assertEquals(ServerErrorCodes.LOGGED_IN_ELSEWHERE, ((ForcedDisconnect)forced.next("received")[1]).getDisconnectCode());
	}
}
