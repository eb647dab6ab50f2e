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
import com.sytetix.android.lib.voice.VoiceResponse;
import com.sytetix.android.lib.voice.VoiceResponse.RespType;
import com.sytetix.protocol.vap.datamodel.CallHistoryEntry;
import com.sytetix.protocol.vap.message.CallCancelNotification;
import com.sytetix.protocol.vap.message.CallHistoryResponse;
import com.sytetix.protocol.vap.message.CallNotification;
import com.sytetix.sip.SIPCallId;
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

	/** The next voice response, which must be of the type. */
	private VoiceResponse awaitVoice(RespType type) throws InterruptedException
	{
		VoiceResponse r = (VoiceResponse)awaitToApp(401);
		assertEquals(type, r.getRespType());
		return r;
	}

	private CallHistoryEntry newestCall() throws InterruptedException
	{
		proxy.voiceRequestCallHistory(30, 0);
		return ((CallHistoryResponse)awaitToApp(405)).getCalls().get(0);
	}

	@Test
	public void anOutgoingCallRingsConnectsAndEndsByTheFarEndAndUnknownOrOfflineNumbersFail() throws Exception
	{
		autoConfigure();
		connectAndLogIn();
		proxy.voiceMakeOutgoingCall("1002", "Bob Brown");
		SIPCallId call = awaitVoice(RespType.VR_CALL_STARTED).getCallId();
		assertNotNull(call.getUuid());
		assertEquals(call, awaitVoice(RespType.VR_CALL_RINGING).getCallId());
		server.command("answer");
		assertEquals(call, awaitVoice(RespType.VR_CALL_ESTABLISHED).getCallId());
		server.command("hangup");
		assertEquals(call, awaitVoice(RespType.VR_CALL_HANG_UP).getCallId());
		CallHistoryEntry entry = newestCall();
		assertEquals(call.getUuid(), entry.getCallUuid());
		assertEquals(CallHistoryEntry.OUTGOING, entry.getCallType());

		proxy.voiceMakeOutgoingCall("5550000", "Nobody");
		assertEquals(404, awaitVoice(RespType.VR_CALL_ERROR).getErrorCode().intValue());
		proxy.voiceMakeOutgoingCall("1003", "Carol Clark");
		assertEquals(480, awaitVoice(RespType.VR_CALL_ERROR).getErrorCode().intValue());
	}

	@Test
	public void anIncomingCallIsAnnouncedAndItsCancelIsMissedOrItIsAnswered() throws Exception
	{
		autoConfigure();
		connectAndLogIn();
		server.command("call bob");
		CallNotification notification = (CallNotification)awaitToApp(402);
		assertEquals("Bob Brown", notification.getCallerName());
		assertEquals("1002", notification.getCallerNumber());
		server.command("cancel");
		assertEquals(notification.getCallerUuid(), ((CallCancelNotification)awaitToApp(407)).getCaller_uuid());
		CallHistoryEntry missed = newestCall();
		assertEquals(notification.getCallerUuid(), missed.getCallUuid());
		assertEquals(CallHistoryEntry.MISSED, missed.getCallType());
		assertEquals("Bob Brown", missed.getUser().getDisplayName());

		server.command("call bob");
		notification = (CallNotification)awaitToApp(402);
		proxy.voiceAnswerIncomingCall("1002", notification.getCallerUuid(), "Bob Brown");
		SIPCallId call = awaitVoice(RespType.VR_CALL_STARTED).getCallId();
		assertEquals(notification.getCallerUuid(), call.getUuid());
		assertEquals(call, awaitVoice(RespType.VR_CALL_ESTABLISHED).getCallId());
		proxy.voiceHangCall(call);
		awaitVoice(RespType.VR_CALL_HANG_UP);
		assertEquals(CallHistoryEntry.INCOMING, newestCall().getCallType());
	}
}
