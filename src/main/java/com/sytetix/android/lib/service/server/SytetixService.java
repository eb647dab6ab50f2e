package com.sytetix.android.lib.service.server;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sytetix.android.lib.service.SytetixSharedPreferences;
import com.sytetix.android.lib.service.app.ReconnectionCredentials;
import com.sytetix.android.lib.service.app.SytetixAppCommunicator;
import com.sytetix.android.lib.voice.VoiceCallStats;
import com.sytetix.android.lib.voice.VoiceInfoManager;
import com.sytetix.android.lib.voice.VoiceResponse;
import com.sytetix.protocol.client.SytetixClient;
import com.sytetix.protocol.vap.message.Announce;
import com.sytetix.protocol.vap.message.ContinueRequest;
import com.sytetix.protocol.vap.message.LoginResponse;
import com.sytetix.protocol.vap.message.VapMessage;
import com.sytetix.sip.SIPCallEvent;
import com.sytetix.sip.SIPCallId;
import com.sytetix.sip.SytetixSIPClient;

import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.logging.Logger;

/**
 * Owns the connection to the server (the {@link SytetixClient}) and the SIP client, and carries
 * their messages to the app through the {@link SytetixServiceVapMessageListener}. Once configured
 * it connects and announces; after a lost connection it connects again and continues the session.
 * Code 2 tells the app the server connection is ready, 3 that it is lost. What the SIP client
 * reports about calls goes to the app as 401 with a {@link VoiceResponse}; the SIP client's
 * accounts register at the PBX that the configuration names (settings "sip_host", "sip_port").
 * The device's Wi-Fi, lost or back, goes to the screens of the calls as a voice request.
 */
public class SytetixService extends Service implements SytetixAppCommunicator
{
	private static Logger log = Logger.getLogger(SytetixService.class.getName());

	public final static String EXTRA_RUN_CONFIGURATION = "com.sytetix.android.lib.service.server.RUN_CONFIGURATION";
	public final static String PROTOCOL_VERSION = "3.4";
	private final static long RECONNECT_DELAY_MILLIS = 5000;
	/** Configuration settings: the PBX's host and port. */
	private final static String SIP_HOST = "sip_host";
	private final static String SIP_PORT = "sip_port";

	/** What a bound app gets: the service itself, in this process. */
	public class LocalBinder extends Binder
	{
		public SytetixService getService()
		{
			return SytetixService.this;
		}
	}

	private final IBinder binder = new LocalBinder();
	private final ExecutorService network = Executors.newSingleThreadExecutor();
	private Handler mainHandler;
	private SytetixClient client;
	private SytetixSIPClient sipClient;
	private SytetixServiceRunConfiguration runConfiguration;
	private volatile Handler appHandler;
	/** The session to continue after a reconnect; null when logged out. */
	private volatile String sessionToken;
	private boolean connectionWanted;

	private final Runnable reconnect = new Runnable()
	{
		@Override
		public void run()
		{
			connectToServer();
		}
	};

	/**
	 * Wi-Fi connected or lost: the screen of each call going on hears it as the voice request 0x10
	 * (wifi on) or 8 (wifi off) and rescues its call meanwhile.
	 */
	private final BroadcastReceiver wifiReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			NetworkInfo wifi = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
			VoiceInfoManager voiceInfo = VoiceInfoManager.getInstance();
			SIPCallId last = voiceInfo.getLastOngoingCall();
			for (SIPCallId call : new SIPCallId[] {last, voiceInfo.getOtherOngoingCallId(last)})
			{
				if (wifi != null && call != null)
				{
					Intent request = new Intent("com.sytetix.library.VoiceReqs");
					request.putExtra("voiceDstId", call.getId());
					request.putExtra("voiceMsgType", 1);
					request.putExtra("voiceReq", wifi.isConnected() ? 0x10 : 8);
					LocalBroadcastManager.getInstance(context).sendBroadcast(request);
				}
			}
		}
	};

	@Override
	public void onCreate()
	{
		super.onCreate();
		SytetixSharedPreferences.init(this);
		mainHandler = new Handler(Looper.getMainLooper());
		client = new SytetixClient();
		sipClient = new SytetixSIPClient();
		sipClient.setCallListener(new SytetixSIPClient.CallListener()
		{
			@Override
			public void callEvent(SIPCallEvent event)
			{
				enqueueMessageToApp(401, voiceResponse(event));
			}
		});
		new SytetixServiceVapMessageListener(client, sipClient, this);
		registerReceiver(wifiReceiver, new IntentFilter(WifiManager.NETWORK_STATE_CHANGED_ACTION));
		client.setConnectionListener(new SytetixClient.ConnectionListener()
		{
			@Override
			public void connectionLost()
			{
				log.info("Connection to the server lost");
				enqueueMessageToApp(3, null);
				scheduleReconnect();
			}
		});
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null && intent.hasExtra(EXTRA_RUN_CONFIGURATION))
		{
			runConfiguration = (SytetixServiceRunConfiguration)intent.getSerializableExtra(EXTRA_RUN_CONFIGURATION);
		}
		connectToServer();
		return START_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		return binder;
	}

	@Override
	public void onTaskRemoved(Intent rootIntent)
	{
		super.onTaskRemoved(rootIntent);
		if (runConfiguration != null && runConfiguration.isSendRestartBroadcastOnTaskRemoved())
		{
			log.info("Task removed: asking for a restart");
			SytetixSharedPreferences.getInstance().setIsRestarting(true);
			Intent restart = new Intent(SytetixServiceRunConfiguration.RESTART_ACTION);
			if (runConfiguration.getRestartBroadcastComponentName() != null)
			{
				restart.setComponent(runConfiguration.getRestartBroadcastComponentName());
			}
			sendBroadcast(restart);
		}
	}

	@Override
	public void onDestroy()
	{
		connectionWanted = false;
		mainHandler.removeCallbacks(reconnect);
		unregisterReceiver(wifiReceiver);
		sipClient.getAccountManager().removeCurrentAccount();
		network.execute(new Runnable()
		{
			@Override
			public void run()
			{
				client.disconnect();
			}
		});
		network.shutdown();
		super.onDestroy();
	}

	/** The handler that gets the messages for the app; the proxy sets it when it binds. */
	public void setAppHandler(Handler handler)
	{
		this.appHandler = handler;
	}

	public SytetixSIPClient getSipClient()
	{
		return sipClient;
	}

	/**
	 * Connects to the configured server, unless already connected or not configured yet. The
	 * connection announces the client and continues the current session if there is one. The SIP
	 * client learns the configured PBX, where the login's account registers.
	 */
	public void connectToServer()
	{
		final SytetixSharedPreferences prefs = SytetixSharedPreferences.getInstance();
		if (prefs.getVapHost() == null)
		{
			log.info("Not configured yet: not connecting");
			return;
		}
		String sipHost = prefs.getSharedPrefs().getString(SIP_HOST, null);
		if (sipHost != null)
		{
			sipClient.setPbx(sipHost, Integer.parseInt(prefs.getSharedPrefs().getString(SIP_PORT, "0")));
		}
		connectionWanted = true;
		mainHandler.removeCallbacks(reconnect);
		network.execute(new Runnable()
		{
			@Override
			public void run()
			{
				if (client.isConnected()) return;
				try
				{
					client.connect(prefs.getVapHost(), prefs.getVapPort());
				}
				catch (IOException e)
				{
					log.info("Could not connect to " + prefs.getVapHost() + ":" + prefs.getVapPort() + ": " + e);
					enqueueMessageToApp(3, null);
					scheduleReconnect();
					return;
				}
				client.send(new Announce(PROTOCOL_VERSION, null));
				if (sessionToken != null) client.send(new ContinueRequest(sessionToken));
				enqueueMessageToApp(2, null);
			}
		});
	}

	private void scheduleReconnect()
	{
		mainHandler.post(new Runnable()
		{
			@Override
			public void run()
			{
				if (connectionWanted) mainHandler.postDelayed(reconnect, RECONNECT_DELAY_MILLIS);
			}
		});
	}

	/**
	 * What the app gets for an event of the SIP client: started, ringing, established, held,
	 * resumed, hung up, error (with its code and whether a hold or resume failed), DTMF received,
	 * transferred, transfer error, statistics, stream down and stream up, each as the response type
	 * of that name.
	 */
	private static VoiceResponse voiceResponse(SIPCallEvent event)
	{
		VoiceResponse r;
		switch (event.getType())
		{
			case STARTED:
				return new VoiceResponse(VoiceResponse.RespType.VR_CALL_STARTED, event.getCallId());
			case RINGING:
				return new VoiceResponse(VoiceResponse.RespType.VR_CALL_RINGING, event.getCallId());
			case ESTABLISHED:
				return new VoiceResponse(VoiceResponse.RespType.VR_CALL_ESTABLISHED, event.getCallId());
			case HELD:
				return new VoiceResponse(VoiceResponse.RespType.VR_CALL_ON_HOLD, event.getCallId());
			case RESUMED:
				return new VoiceResponse(VoiceResponse.RespType.VR_CALL_RESUMED, event.getCallId());
			case HUNG_UP:
				return new VoiceResponse(VoiceResponse.RespType.VR_CALL_HANG_UP, event.getCallId());
			case TRANSFERRED:
				return new VoiceResponse(VoiceResponse.RespType.VR_CALL_TRANSFERRED, event.getCallId());
			case STREAM_DOWN:
				return new VoiceResponse(VoiceResponse.RespType.VR_CALL_STREAM_DOWN, event.getCallId());
			case STREAM_UP:
				return new VoiceResponse(VoiceResponse.RespType.VR_CALL_STREAM_UP, event.getCallId());
			case ERROR:
				r = new VoiceResponse(VoiceResponse.RespType.VR_CALL_ERROR, event.getCallId());
				r.setError(event.getCode(), event.getReason());
				r.setMediaUpdateError(event.isMediaUpdate(), false);
				return r;
			case TRANSFER_ERROR:
				r = new VoiceResponse(VoiceResponse.RespType.VR_CALL_TRANSFER_ERROR, event.getCallId());
				r.setError(event.getCode(), event.getReason());
				return r;
			case DTMF_RECEIVED:
				r = new VoiceResponse(VoiceResponse.RespType.VR_DTMF_RECEIVED, event.getCallId());
				r.setDtmfId(event.getDtmf());
				return r;
			case STATS:
				r = new VoiceResponse(VoiceResponse.RespType.VR_CALL_STATS, event.getCallId());
				r.setCallStats(new VoiceCallStats(event.getPeer(), event.isEncrypted(), event.getStats(), event.getJitterBuffer()));
				return r;
			default:
				throw new IllegalArgumentException("SIP event " + event.getType());
		}
	}

	/** Sends a message to the server, off the caller's thread. */
	public void send(final VapMessage m)
	{
		network.execute(new Runnable()
		{
			@Override
			public void run()
			{
				client.send(m);
			}
		});
	}

	/**
	 * Posts the message to the app's handler. A login keeps its session to continue after a
	 * reconnect and stores it to resume when the app starts again; a logout or a forced logout
	 * (109) ends it.
	 */
	@Override
	public void enqueueMessageToApp(int code, Object obj)
	{
		if (code == 101 && obj instanceof LoginResponse)
		{
			LoginResponse login = (LoginResponse)obj;
			sessionToken = login.getSessionToken();
			ReconnectionCredentials old = ReconnectionCredentials.retrieveCredentials(this);
			ReconnectionCredentials.storeCredentials(this, new ReconnectionCredentials(String.valueOf(login.getUser().getUsername()),
					login.getUser().getDomain(), sessionToken, old != null ? old.pin : null));
		}
		else if (code == 102 || code == 109)
		{
			sessionToken = null;
			ReconnectionCredentials.clearCredentials(this);
		}
		Handler handler = appHandler;
		if (handler != null)
		{
			handler.sendMessage(handler.obtainMessage(code, obj));
		}
		else
		{
			log.warning("No app to take message " + code);
		}
	}

	@Override
	public Context getAppContext()
	{
		return getApplicationContext();
	}
}
