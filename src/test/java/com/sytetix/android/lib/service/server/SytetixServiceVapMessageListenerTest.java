package com.sytetix.android.lib.service.server;

import android.content.Context;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sytetix.android.lib.service.SytetixSharedPreferences;
import com.sytetix.android.lib.service.app.SytetixAppCommunicator;
import com.sytetix.android.lib.system.ErrorReport;
import com.sytetix.protocol.client.SytetixClient;
import com.sytetix.protocol.vap.datamodel.DirectoryObjectId;
import com.sytetix.protocol.vap.message.ContinueRequest;
import com.sytetix.protocol.vap.message.DirectoryRequest;
import com.sytetix.protocol.vap.message.DirectoryResponse;
import com.sytetix.sip.SytetixSIPClient;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Collections;
import java.util.LinkedList;
import java.util.Queue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.*;

/**
 * The given listener's rules, through a client whose server answers each request as scripted:
 * a continue request with the next error code, a directory request with a directory response.
 */
@RunWith(RobolectricTestRunner.class)
public class SytetixServiceVapMessageListenerTest
{
	private final BlockingQueue<Object[]> toApp = new LinkedBlockingQueue<Object[]>();
	private final Queue<Integer> continueErrors = new LinkedList<Integer>();
	private ServerSocket serverSocket;
	private SytetixClient client;

	@Before
	public void start() throws Exception
	{
		SytetixSharedPreferences.init(RuntimeEnvironment.getApplication());
		serverSocket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
		Thread scripted = new Thread(new Runnable()
		{
			public void run()
			{
				try (Socket s = serverSocket.accept())
				{
					BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream()));
					Writer out = new OutputStreamWriter(s.getOutputStream());
					String line;
					while ((line = in.readLine()) != null)
					{
						JsonObject request = JsonParser.parseString(line).getAsJsonObject();
						String key = request.get("msg_key").getAsString();
						String type = request.get("type").getAsString();
						out.write(type.equals("continue_request")
								? "{\"type\":\"error_message\",\"msg_key\":\"" + key + "\",\"error_code\":" + continueErrors.poll() + "}\n"
								: "{\"type\":\"directory_response\",\"msg_key\":\"" + key + "\"}\n");
						out.flush();
					}
				}
				catch (Exception e)
				{
					// the test ended
				}
			}
		});
		scripted.setDaemon(true);
		scripted.start();
		client = new SytetixClient();
		new SytetixServiceVapMessageListener(client, new SytetixSIPClient(), new SytetixAppCommunicator()
		{
			public void enqueueMessageToApp(int code, Object obj)	{	toApp.add(new Object[]{code, obj});	}
			public Context getAppContext()							{	return RuntimeEnvironment.getApplication();	}
		});
		client.connect("127.0.0.1", serverSocket.getLocalPort());
	}

	@After
	public void stop() throws Exception
	{
		client.disconnect();
		serverSocket.close();
	}

	private Object[] next() throws InterruptedException
	{
		Object[] m = toApp.poll(5, TimeUnit.SECONDS);
		assertNotNull("nothing reached the app", m);
		return m;
	}

	@Test
	public void continueErrorClassesGive109110Or100() throws Exception
	{
		continueErrors.addAll(java.util.Arrays.asList(10402, 10406, 10400, 10407));
		for (int i = 0; i < 4; i++) client.send(new ContinueRequest("token"));
		assertEquals(109, next()[0]);
		assertEquals(110, next()[0]);
		Object[] reported = next();
		assertEquals(100, reported[0]);
		assertTrue(((ErrorReport)reported[1]).isShowToUser());
		Object[] ignored = next();
		assertEquals(100, ignored[0]);
		assertFalse(((ErrorReport)ignored[1]).isShowToUser());
	}

	@Test
	public void aResponseToASubscriptionDowngradeIsNotPassedOn() throws Exception
	{
		DirectoryObjectId unit = new DirectoryObjectId("location", "l1");
		client.send(new DirectoryRequest(Collections.singletonList(unit), null, null, true, "30s"));
		DirectoryRequest oneSecond = new DirectoryRequest(Collections.singletonList(unit), null, null, true, "1s");
		client.send(oneSecond);
		Object[] m = next();
		assertEquals(604, m[0]);
		assertEquals(oneSecond.getMsgKey(), ((DirectoryResponse)m[1]).getMsgKey());
		assertNull(toApp.poll(200, TimeUnit.MILLISECONDS));
	}
}
