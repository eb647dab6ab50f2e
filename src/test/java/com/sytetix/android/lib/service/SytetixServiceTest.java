package com.sytetix.android.lib.service;

import android.app.Application;
import android.content.ComponentName;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.sytetix.android.R;
import com.sytetix.android.lib.rest.AutoConfigurator;
import com.sytetix.android.lib.service.app.ReconnectionCredentials;
import com.sytetix.android.lib.service.app.SytetixServiceProxy;
import com.sytetix.android.lib.service.server.SytetixService;
import com.sytetix.android.lib.system.ErrorReport;
import com.sytetix.protocol.vap.datamodel.LicensedCapabilities;
import com.sytetix.protocol.vap.datamodel.SytetixCaseInsensitiveString;
import com.sytetix.protocol.vap.message.LoginResponse;
import com.sytetix.stub.server.StubServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SytetixServiceTest
{
	private final List<Message> toApp = new ArrayList<Message>();
	private final ErrorReport[] autoconfigError = new ErrorReport[1];
	private final boolean[] autoconfigured = new boolean[1];
	private Application app;
	private StubServer server;
	private SytetixService service;
	private SytetixServiceProxy proxy;

	@Before
	public void start() throws Exception
	{
		app = RuntimeEnvironment.getApplication();
		server = new StubServer(new File("stubs/server/data.json"));
		server.start(0, 0);
		SytetixSharedPreferences.init(app);
		service = Robolectric.buildService(SytetixService.class).create().get();
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, SytetixService.class), service.onBind(null));
		proxy = new SytetixServiceProxy(app, new Handler(Looper.getMainLooper())
		{
			@Override
			public void handleMessage(Message msg)
			{
				toApp.add(Message.obtain(msg));
			}
		});
		proxy.bind();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(proxy.isConnectedToService());
	}

	@After
	public void stop()
	{
		service.onDestroy();
		server.stop();
	}

	/** Runs the main looper until the app gets a message with the code, and returns its payload. */
	private Object awaitToApp(int code) throws InterruptedException
	{
		for (int i = 0; i < 250; i++)
		{
			shadowOf(Looper.getMainLooper()).idle();
			for (Message m : toApp)
			{
				if (m.what == code)
				{
					toApp.remove(m);
					return m.obj;
				}
			}
			Thread.sleep(20);
		}
		fail("the app got no " + code + " but " + toApp);
		return null;
	}

	private void autoConfigure() throws InterruptedException
	{
		new AutoConfigurator("127.0.0.1:" + server.getHttpPort(), LicensedCapabilities.ClientType.SYTETIX_ONE, 0, new AutoConfigurator.Listener()
		{
			public void autoConfigured()							{	autoconfigured[0] = true;	}
			public void autoConfigurationFailed(ErrorReport error)	{	autoconfigError[0] = error;	}
		}).start();
		for (int i = 0; i < 250 && !autoconfigured[0] && autoconfigError[0] == null; i++)
		{
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	private LoginResponse connectAndLogIn() throws Exception
	{
		proxy.connectToServer();
		awaitToApp(2);
		proxy.logIn(new SytetixCaseInsensitiveString("alice"), "alice1", null);
		return (LoginResponse)awaitToApp(101);
	}

	@Test
	public void autoConfigurationStoresTheServerAndFailsWhenTheEndpointIsDown() throws Exception
	{
		autoConfigure();
		assertTrue(autoconfigured[0]);
		SytetixSharedPreferences prefs = SytetixSharedPreferences.getInstance();
		assertEquals("127.0.0.1", prefs.getVapHost());
		assertEquals(server.getVapPort(), prefs.getVapPort());
		assertTrue(prefs.isFeatureSupported(1));
		assertFalse(prefs.isFeatureSupported(11));

		server.stop();
		autoconfigured[0] = false;
		autoConfigure();
		assertFalse(autoconfigured[0]);
		assertEquals(AutoConfigurator.AUTOCONFIG_ERROR, autoconfigError[0].getErrorCode().intValue());
	}

	@Test
	public void passwordLoginReachesTheAppAs101AndAddsTheSipAccount() throws Exception
	{
		autoConfigure();
		LoginResponse login = connectAndLogIn();
		assertEquals("Alice Adams", login.getUser().getDisplayName());
		assertNotNull(service.getSipClient().getAccountManager().getCurrentAccInfo());
		assertEquals(login.getSessionToken(), ReconnectionCredentials.retrieveCredentials(app).sessionToken);

		proxy.logIn(new SytetixCaseInsensitiveString("alice"), "wrong", null);
		assertEquals(10401, ((ErrorReport)awaitToApp(100)).getErrorCode().intValue());
	}

	@Test
	public void noSipAccountWithoutTheVoiceFeature() throws Exception
	{
		autoConfigure();
		SytetixSharedPreferences.getInstance().getSharedPrefs().edit().putString(SytetixSharedPreferences.FEATURES, "2").apply();
		connectAndLogIn();
		assertNull(service.getSipClient().getAccountManager().getCurrentAccInfo());
	}

	@Test
	public void forcedDisconnectCodesGive109OrElse103AndALostConnectionContinuesTheSession() throws Exception
	{
		autoConfigure();
		connectAndLogIn();
		server.command("disconnect 10409");
		assertEquals(app.getString(R.string.forced_disconnect_10409), awaitToApp(109));
		assertFalse(ReconnectionCredentials.existCredentials(app));
		awaitToApp(3);

		connectAndLogIn();
		server.command("disconnect 10500");
		assertEquals(app.getString(R.string.forced_disconnect_default, 10500), awaitToApp(103));
		awaitToApp(3);
		// the session survives: the reconnection continues it
		proxy.connectToServer();
		awaitToApp(2);
		awaitToApp(106);
	}
}
