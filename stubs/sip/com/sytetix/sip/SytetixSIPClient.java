/*
 * Stand-in for the SIP stack (no audio): a plain replacement written from its callers in this
 * project. Only the members the project uses are here.
 */
package com.sytetix.sip;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sytetix.sip.stats.AudioStats;
import com.sytetix.sip.stats.JitterBuffer;
import com.sytetix.sip.stats.MathStats;
import com.sytetix.sip.stats.StreamStat;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.logging.Logger;

/**
 * The SIP client that the service owns. It holds the SIP account of the logged-in user and, while
 * there is one, a line to the PBX (the stub server's PBX part): a TCP connection carrying one JSON
 * object a line. Calls are placed, answered, rejected, held, resumed, keyed, transferred and hung up
 * by requests on the line; what the far end does comes back on it and goes to the
 * {@link CallListener} as {@link SIPCallEvent}s. There is no audio: the PBX says when a call's
 * stream goes down or comes back, reported once the call's stream status updates are enabled, and
 * the statistics count the packets that the call's connected time would have carried.
 * <p>
 * The line, client to PBX, each with "op":
 * <pre>
 * register {ext, token}           first, answered by the event registered {code, reason}
 * invite {call, to, from, from_name}  place a call to a number
 * answer {call, uuid}             answer the incoming call offered with that uuid
 * reject {uuid}                   decline it
 * hangup {call}, hold {call}, resume {call}
 * dtmf {call, digit}              digit 0-9, *, #, A-D
 * transfer {call, to}             blind transfer to a number
 * transfer {call, replaces}       attended transfer to the far end of another call of the line
 * </pre>
 * PBX to client, each with "event" and, for a call, "call" and "uuid" (the server's id of the
 * call): started, ringing, established, held, resumed, hungup, transferred, error {code, reason,
 * op}, transfer_error {code, reason}, dtmf {digit}, stream_down, stream_up; and without a call id,
 * incoming {uuid, from, name} when a call is offered and cancelled {uuid} when its caller gives up.
 */
public class SytetixSIPClient
{
	private static Logger log= Logger.getLogger(SytetixSIPClient.class.getName());

	/** Hears what happens to the calls, on the SIP client's own threads. */
	public interface CallListener
	{
		void callEvent(SIPCallEvent event);
	}

	private final static long REGISTER_TIMEOUT_MILLIS= 5000;
	/** What the figures count: G.711 in packets of 20 ms, 160 bytes each. */
	private final static String CODEC= "PCMU/8000";
	private final static int PACKET_MILLIS= 20;
	private final static int PACKET_BYTES= 160;

	private final SIPAccountManager accountManager;
	/** Every request and every line change runs here, in order, off the caller's thread. */
	private final ExecutorService worker= Executors.newSingleThreadExecutor(new ThreadFactory()
	{
		@Override
		public Thread newThread(Runnable r)
		{
			Thread t= new Thread(r, "sip-client");
			t.setDaemon(true);
			return t;
		}
	});
	private volatile CallListener listener;
	private volatile String pbxHost;
	private volatile int pbxPort;
	/** The line and its writer: null while not registered. Used on the worker only. */
	private Socket line;
	private Writer out;
	private String fromExtension;
	private String fromName;
	/** When each connected call was established. */
	private final Map<SIPCallId, Long> established= new ConcurrentHashMap<SIPCallId, Long>();
	/** The calls whose stream status updates are enabled. */
	private final Set<SIPCallId> streamStatusUpdates= ConcurrentHashMap.newKeySet();

	public SytetixSIPClient()
	{
		this.accountManager= new SIPAccountManager(this);
		log.fine("SIP client created");
	}

	public SIPAccountManager getAccountManager()	{	return accountManager;	}

	/** Where accounts register from now on: the PBX's address. */
	public void setPbx(String host, int port)
	{
		this.pbxHost= host;
		this.pbxPort= port;
	}

	public void setCallListener(CallListener listener)
	{
		this.listener= listener;
	}

	/** Places a call to the number; STARTED follows with the call id, or ERROR. */
	public void makeCall(final String number)
	{
		worker.execute(new Runnable()
		{
			@Override
			public void run()
			{
				SIPCallId callId= new SIPCallId(UUID.randomUUID().toString(), null);
				JsonObject m= request("invite", callId);
				m.addProperty("to", number);
				m.addProperty("from", fromExtension);
				m.addProperty("from_name", fromName);
				if (!send(m))
				{
					fire(new SIPCallEvent(SIPCallEvent.Type.ERROR, callId).error(SIPStatus.SIP_MAKE_CALL_ERROR.getCode(), "No SIP line", false));
				}
			}
		});
	}

	/**
	 * Answers the incoming call offered with the uuid; STARTED follows with the new call id, or
	 * ERROR 481 when no such call is offered.
	 */
	public void answerCall(final String uuid)
	{
		worker.execute(new Runnable()
		{
			@Override
			public void run()
			{
				SIPCallId callId= new SIPCallId(UUID.randomUUID().toString(), uuid);
				JsonObject m= request("answer", callId);
				m.addProperty("uuid", uuid);
				if (!send(m))
				{
					fire(new SIPCallEvent(SIPCallEvent.Type.ERROR, callId).error(SIPStatus.SIP_MAKE_CALL_ERROR.getCode(), "No SIP line", false));
				}
			}
		});
	}

	/** Declines the incoming call offered with the uuid. */
	public void rejectCall(final String uuid)
	{
		worker.execute(new Runnable()
		{
			@Override
			public void run()
			{
				JsonObject m= request("reject", null);
				m.addProperty("uuid", uuid);
				send(m);
			}
		});
	}

	/** Ends the call; HUNG_UP follows. */
	public void hangUp(final SIPCallId callId)
	{
		worker.execute(new Runnable()
		{
			@Override
			public void run()
			{
				if (!send(request("hangup", callId)))
				{
					established.remove(callId);
					fire(new SIPCallEvent(SIPCallEvent.Type.HUNG_UP, callId));
				}
			}
		});
	}

	/** HELD follows, or an ERROR that is a media update. */
	public void hold(SIPCallId callId)
	{
		mediaUpdate("hold", callId);
	}

	/** RESUMED follows, or an ERROR that is a media update. */
	public void resume(SIPCallId callId)
	{
		mediaUpdate("resume", callId);
	}

	private void mediaUpdate(final String op, final SIPCallId callId)
	{
		worker.execute(new Runnable()
		{
			@Override
			public void run()
			{
				if (!send(request(op, callId)))
				{
					fire(new SIPCallEvent(SIPCallEvent.Type.ERROR, callId).error(SIPStatus.SIP_MAKE_CALL_ERROR.getCode(), "No SIP line", true));
				}
			}
		});
	}

	public void sendDtmf(final SIPCallId callId, final DTMF tone)
	{
		worker.execute(new Runnable()
		{
			@Override
			public void run()
			{
				JsonObject m= request("dtmf", callId);
				m.addProperty("digit", String.valueOf(tone.getDigit()));
				send(m);
			}
		});
	}

	/** Hands the call's far end to the number; TRANSFERRED or TRANSFER_ERROR follows. */
	public void blindTransfer(SIPCallId callId, String number)
	{
		transfer(callId, "to", number);
	}

	/**
	 * Connects the call's far end with the far end of the target call; both calls are then over for
	 * this side. TRANSFERRED follows for each, or TRANSFER_ERROR for the call.
	 */
	public void attendedTransfer(SIPCallId callId, SIPCallId targetCallId)
	{
		transfer(callId, "replaces", targetCallId.getId());
	}

	private void transfer(final SIPCallId callId, final String key, final String value)
	{
		worker.execute(new Runnable()
		{
			@Override
			public void run()
			{
				JsonObject m= request("transfer", callId);
				m.addProperty(key, value);
				if (!send(m))
				{
					fire(new SIPCallEvent(SIPCallEvent.Type.TRANSFER_ERROR, callId).error(SIPStatus.SIP_MAKE_CALL_ERROR.getCode(), "No SIP line", false));
				}
			}
		});
	}

	/**
	 * STATS follows with the call's figures; all zero when the call is not connected. The line is
	 * plain TCP, so the audio is not encrypted; nothing jitters, so the jitter buffer holds one
	 * packet.
	 */
	public void requestCallStats(final SIPCallId callId)
	{
		worker.execute(new Runnable()
		{
			@Override
			public void run()
			{
				Long since= established.get(callId);
				int packets= since == null ? 0 : (int)((System.currentTimeMillis() - since) / PACKET_MILLIS);
				MathStats none= new MathStats(0, 0, 0, 0, 0);
				StreamStat stream= new StreamStat(packets, (long)packets * PACKET_BYTES, 0, 0, null, none, none);
				int delay= since == null ? 0 : PACKET_MILLIS;
				JitterBuffer buffer= new JitterBuffer(delay, delay, delay, delay, 0);
				fire(new SIPCallEvent(SIPCallEvent.Type.STATS, callId).stats(pbxHost + ":" + pbxPort, false, new AudioStats(CODEC, none, stream, stream), buffer));
			}
		});
	}

	/** From now on STREAM_DOWN and STREAM_UP report the call's stream going down and coming back. */
	public void enableStreamStatusUpdates(SIPCallId callId)
	{
		streamStatusUpdates.add(callId);
	}

	/** Readies the audio device for a call to come; there is none to ready. */
	public void prepareCallResources()
	{
		log.fine("Call resources prepared (no audio device)");
	}

	public void releaseCallResources()
	{
		log.fine("Call resources released (no audio device)");
	}

	/** The caller id that calls placed from now on show the far end. */
	public void replaceFromField(final String extension, final String displayName)
	{
		worker.execute(new Runnable()
		{
			@Override
			public void run()
			{
				fromExtension= extension;
				fromName= displayName;
			}
		});
	}

	/** The account was added: it registers on the PBX before this returns. */
	void accountAdded(final SIPAccountInfo account)
	{
		try
		{
			worker.submit(new Runnable()
			{
				@Override
				public void run()
				{
					register(account);
				}
			}).get(REGISTER_TIMEOUT_MILLIS, TimeUnit.MILLISECONDS);
		}
		catch (Exception e)
		{
			log.warning("Registering SIP account " + account.getExtension() + ": " + e);
		}
	}

	/** The account was removed: its line closes. */
	void accountRemoved()
	{
		worker.execute(new Runnable()
		{
			@Override
			public void run()
			{
				closeLine();
			}
		});
	}

	private void register(SIPAccountInfo account)
	{
		closeLine();
		fromExtension= account.getExtension();
		fromName= account.getDisplayName();
		if (pbxHost == null)
		{
			log.warning("No PBX configured: SIP account " + account.getExtension() + " not registered");
			return;
		}
		Socket s= new Socket();
		try
		{
			s.connect(new InetSocketAddress(pbxHost, pbxPort), (int)REGISTER_TIMEOUT_MILLIS);
			s.setSoTimeout((int)REGISTER_TIMEOUT_MILLIS);
			BufferedReader in= new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
			Writer w= new OutputStreamWriter(s.getOutputStream(), StandardCharsets.UTF_8);
			JsonObject m= request("register", null);
			m.addProperty("ext", account.getExtension());
			m.addProperty("token", account.getSessionToken());
			w.write(m + "\n");
			w.flush();
			String answer= in.readLine();
			JsonObject registered= answer != null ? JsonParser.parseString(answer).getAsJsonObject() : null;
			if (registered == null || registered.get("code").getAsInt() != 200)
			{
				log.warning("SIP account " + account.getExtension() + " not registered: " + answer);
				s.close();
				return;
			}
			s.setSoTimeout(0);
			line= s;
			out= w;
			startReading(s, in);
			log.info("SIP account " + account.getExtension() + " registered at " + pbxHost + ":" + pbxPort);
		}
		catch (IOException | RuntimeException e)
		{
			log.warning("SIP account " + account.getExtension() + " not registered: " + e);
			try
			{
				s.close();
			}
			catch (IOException ignored)
			{
			}
		}
	}

	private void closeLine()
	{
		if (line == null) return;
		try
		{
			line.close();
		}
		catch (IOException e)
		{
			log.fine("Closing the SIP line: " + e);
		}
		line= null;
		out= null;
	}

	private JsonObject request(String op, SIPCallId callId)
	{
		JsonObject m= new JsonObject();
		m.addProperty("op", op);
		if (callId != null) m.addProperty("call", callId.getId());
		return m;
	}

	/** Sends on the line; false when there is none or it failed. */
	private boolean send(JsonObject m)
	{
		if (out == null)
		{
			log.warning("No SIP line: not sent: " + m);
			return false;
		}
		try
		{
			out.write(m + "\n");
			out.flush();
			return true;
		}
		catch (IOException e)
		{
			log.warning("SIP line failed: " + e);
			closeLine();
			return false;
		}
	}

	private void startReading(final Socket s, final BufferedReader in)
	{
		Thread reader= new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				try
				{
					String l;
					while ((l= in.readLine()) != null)
					{
						if (l.trim().isEmpty()) continue;
						try
						{
							received(JsonParser.parseString(l).getAsJsonObject());
						}
						catch (RuntimeException e)
						{
							log.warning("Bad SIP line message " + l + ": " + e);
						}
					}
				}
				catch (IOException e)
				{
					log.fine("SIP line: " + e);
				}
				log.info("SIP line closed");
				worker.execute(new Runnable()
				{
					@Override
					public void run()
					{
						if (line == s) closeLine();
					}
				});
			}
		}, "sip-line");
		reader.setDaemon(true);
		reader.start();
	}

	private static String string(JsonObject m, String key)
	{
		return m.has(key) && !m.get(key).isJsonNull() ? m.get(key).getAsString() : null;
	}

	/** One message of the PBX, on the line's reader thread. */
	private void received(JsonObject m)
	{
		String event= string(m, "event");
		String uuid= string(m, "uuid");
		SIPCallId callId= m.has("call") ? new SIPCallId(string(m, "call"), uuid) : null;
		switch (event)
		{
			case "incoming":
				log.info("Incoming call " + uuid + " from " + string(m, "name") + " (" + string(m, "from") + ")");
				break;
			case "cancelled":
				log.info("Incoming call " + uuid + " cancelled");
				break;
			case "started":
				fire(new SIPCallEvent(SIPCallEvent.Type.STARTED, callId));
				break;
			case "ringing":
				fire(new SIPCallEvent(SIPCallEvent.Type.RINGING, callId));
				break;
			case "established":
				established.put(callId, System.currentTimeMillis());
				fire(new SIPCallEvent(SIPCallEvent.Type.ESTABLISHED, callId));
				break;
			case "held":
				fire(new SIPCallEvent(SIPCallEvent.Type.HELD, callId));
				break;
			case "resumed":
				fire(new SIPCallEvent(SIPCallEvent.Type.RESUMED, callId));
				break;
			case "hungup":
				established.remove(callId);
				fire(new SIPCallEvent(SIPCallEvent.Type.HUNG_UP, callId));
				break;
			case "transferred":
				established.remove(callId);
				fire(new SIPCallEvent(SIPCallEvent.Type.TRANSFERRED, callId));
				break;
			case "error":
				String op= string(m, "op");
				boolean media= "hold".equals(op) || "resume".equals(op);
				if (!media) established.remove(callId);
				fire(new SIPCallEvent(SIPCallEvent.Type.ERROR, callId).error(m.get("code").getAsInt(), string(m, "reason"), media));
				break;
			case "transfer_error":
				fire(new SIPCallEvent(SIPCallEvent.Type.TRANSFER_ERROR, callId).error(m.get("code").getAsInt(), string(m, "reason"), false));
				break;
			case "dtmf":
				fire(new SIPCallEvent(SIPCallEvent.Type.DTMF_RECEIVED, callId).dtmf(DTMF.fromDigit(string(m, "digit").charAt(0))));
				break;
			case "stream_down":
			case "stream_up":
				if (streamStatusUpdates.contains(callId)) fire(new SIPCallEvent(event.equals("stream_down") ? SIPCallEvent.Type.STREAM_DOWN : SIPCallEvent.Type.STREAM_UP, callId));
				break;
			default:
				log.warning("Unknown SIP line message: " + m);
		}
	}

	private void fire(SIPCallEvent event)
	{
		log.info("SIP " + event.getType() + " " + (event.getCallId() != null ? event.getCallId().getId() : null)
				+ (event.getCode() != null ? " " + event.getCode() + " " + event.getReason() : ""));
		CallListener l= listener;
		if (l != null)
		{
			l.callEvent(event);
		}
	}
}
