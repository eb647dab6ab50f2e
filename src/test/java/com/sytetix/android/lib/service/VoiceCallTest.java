package com.sytetix.android.lib.service;

import android.app.Application;
import android.content.ComponentName;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.sytetix.android.lib.rest.AutoConfigurator;
import com.sytetix.android.lib.service.app.SytetixServiceProxy;
import com.sytetix.android.lib.service.server.SytetixService;
import com.sytetix.android.lib.system.ErrorReport;
import com.sytetix.android.lib.voice.VoiceResponse;
import com.sytetix.android.lib.voice.VoiceResponse.RespType;
import com.sytetix.protocol.vap.datamodel.CallHistoryEntry;
import com.sytetix.protocol.vap.datamodel.LicensedCapabilities;
import com.sytetix.protocol.vap.datamodel.SytetixCaseInsensitiveString;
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

/** Calls between the app, through the proxy, and the other person at the stub server's console. */
@RunWith(RobolectricTestRunner.class)
public class VoiceCallTest
{
	private final List<Message> toApp = new ArrayList<Message>();
	private StubServer server;
	private SytetixService service;
	private SytetixServiceProxy proxy;

	@Before
	public void start() throws Exception
	{
		Application app = RuntimeEnvironment.getApplication();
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
		final boolean[] configured = new boolean[1];
		new AutoConfigurator("127.0.0.1:" + server.getHttpPort(), LicensedCapabilities.ClientType.SYTETIX_ONE, 0, new AutoConfigurator.Listener()
		{
			public void autoConfigured()							{	configured[0] = true;	}
			public void autoConfigurationFailed(ErrorReport error)	{	}
		}).start();
		for (int i = 0; i < 250 && !configured[0]; i++)
		{
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		proxy.connectToServer();
		awaitToApp(2);
		proxy.logIn(new SytetixCaseInsensitiveString("alice"), "alice1", null);
		awaitToApp(101);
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
