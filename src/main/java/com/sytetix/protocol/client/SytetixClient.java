package com.sytetix.protocol.client;

import com.sytetix.protocol.util.ExceptionUtil;
import com.sytetix.protocol.util.JsonUtil;
import com.sytetix.protocol.vap.ProtocolUtil;
import com.sytetix.protocol.vap.VapMessageListener;
import com.sytetix.protocol.vap.message.ErrorMessage;
import com.sytetix.protocol.vap.message.VapMessage;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Logger;

/**
 * The client side of the VAP protocol: one TCP connection to the server carrying one JSON message
 * per line. Each request gets a unique msg_key; a reply or an error with that key goes to the
 * listener of the request's kind, and a message the server starts goes to the receive-only
 * listener of its type. The managers register the listeners, one per kind.
 */
public class SytetixClient
{
	private static Logger log = Logger.getLogger(SytetixClient.class.getName());

	private final static int CONNECT_TIMEOUT_MS = 10000;

	/** Told when a connection ends by anything but {@link #disconnect()}. */
	public interface ConnectionListener
	{
		void connectionLost();
	}

	private final JsonUtil jsonUtil = new JsonUtil(JsonUtil.VAP_DATE_FORMAT);
	private final AtomicLong nextKey = new AtomicLong(1);

	private final Map<Class<?>, VapMessageListener> requestListeners = new HashMap<Class<?>, VapMessageListener>();
	private final Map<Class<?>, VapMessageListener> incomingListeners = new HashMap<Class<?>, VapMessageListener>();
	private final Map<String, VapMessage> pending = new LinkedHashMap<String, VapMessage>();

	private final SessionManager sessionManager = new SessionManager(this);
	private final DirectoryManager directoryManager = new DirectoryManager(this);
	private final ChatManager chatManager = new ChatManager(this);
	private final AlarmManager alarmManager = new AlarmManager(this);
	private final CallManager callManager = new CallManager(this);

	private Socket socket;
	private Writer writer;
	private ConnectionListener connectionListener;

	public SessionManager getSessionManager()		{	return sessionManager;	}
	public DirectoryManager getDirectoryManager()	{	return directoryManager;	}
	public ChatManager getChatManager()				{	return chatManager;	}
	public AlarmManager getAlarmManager()			{	return alarmManager;	}
	public CallManager getCallManager()				{	return callManager;	}

	public void setConnectionListener(ConnectionListener listener)
	{
		this.connectionListener = listener;
	}

	/**
	 * Opens the connection and starts reading from it.
	 */
	public synchronized void connect(String host, int port) throws IOException
	{
		disconnect();
		final Socket s = new Socket();
		s.connect(new InetSocketAddress(host, port), CONNECT_TIMEOUT_MS);
		socket = s;
		writer = new OutputStreamWriter(s.getOutputStream(), StandardCharsets.UTF_8);
		Thread reader = new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				read(s);
			}
		}, "vap-reader");
		reader.setDaemon(true);
		reader.start();
	}

	public synchronized boolean isConnected()
	{
		return socket != null;
	}

	/**
	 * Closes the connection; the requests still waiting for an answer are reported undelivered.
	 */
	public void disconnect()
	{
		Socket s;
		synchronized (this)
		{
			s = socket;
			socket = null;
			writer = null;
		}
		if (s == null) return;
		try
		{
			s.close();
		}
		catch (IOException e)
		{
			log.info("Closing the connection: " + e);
		}
		failPending();
	}

	/**
	 * Sends a request, or a message that answers the server, to the listener registered for its
	 * class: sentVapMessage once it went out, couldNotDeliverVapMessage when it could not.
	 */
	@SuppressWarnings("unchecked")
	public void send(VapMessage m)
	{
		VapMessageListener listener;
		synchronized (this)
		{
			listener = requestListeners.get(m.getClass());
			if (m.getMsgKey() == null) m.setMsgKey("c" + nextKey.getAndIncrement());
			if (writer != null)
			{
				try
				{
					pending.put(m.getMsgKey(), m);
					writer.write(jsonUtil.getJsonStringFromClass(m) + "\n");
					writer.flush();
					// still holding the lock, so that no answer is handed on before the listener
					// knows the request went out
					if (listener != null) listener.sentVapMessage(m);
					return;
				}
				catch (IOException e)
				{
					pending.remove(m.getMsgKey());
					log.info("Could not send " + m.getMsgKey() + ": " + e);
				}
			}
		}
		if (listener == null)
		{
			log.warning("No listener for " + m.getClass().getSimpleName());
		}
		else
		{
			listener.couldNotDeliverVapMessage(m);
		}
	}

	void registerRequestListener(Class<? extends VapMessage> requestClass, VapMessageListener listener)
	{
		synchronized (this)
		{
			requestListeners.put(requestClass, listener);
		}
	}

	void registerIncomingListener(Class<? extends VapMessage> messageClass, VapMessageListener listener)
	{
		synchronized (this)
		{
			incomingListeners.put(messageClass, listener);
		}
	}

	private void read(Socket s)
	{
		try
		{
			BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
			String line;
			while ((line = in.readLine()) != null)
			{
				if (!line.trim().isEmpty()) dispatch(line);
			}
		}
		catch (IOException e)
		{
			log.info("Connection read ended: " + e);
		}
		boolean lost;
		synchronized (this)
		{
			lost = socket == s;
			if (lost)
			{
				socket = null;
				writer = null;
			}
		}
		if (lost)
		{
			failPending();
			if (connectionListener != null) connectionListener.connectionLost();
		}
	}

	@SuppressWarnings("unchecked")
	private void dispatch(String line)
	{
		try
		{
			VapMessage m = jsonUtil.decodeMessage(line);
			if (m == null)
			{
				log.warning("Unknown message: " + line);
				return;
			}
			VapMessage original;
			VapMessageListener listener;
			synchronized (this)
			{
				original = m.getMsgKey() != null ? pending.remove(m.getMsgKey()) : null;
				if (original != null)
				{
					listener = requestListeners.get(original.getClass());
				}
				else if (m instanceof ErrorMessage)
				{
					listener = requestListeners.get(ProtocolUtil.getMessageClass(((ErrorMessage)m).getRequestType()));
				}
				else
				{
					listener = incomingListeners.get(m.getClass());
				}
			}
			if (listener == null)
			{
				log.warning("No listener for " + line);
			}
			else if (m instanceof ErrorMessage)
			{
				listener.receivedVapError((ErrorMessage)m, original);
			}
			else
			{
				listener.receivedVapMessage(m);
			}
		}
		catch (RuntimeException e)
		{
			log.severe("Handling " + line + ": " + ExceptionUtil.toString(e));
		}
	}

	@SuppressWarnings("unchecked")
	private void failPending()
	{
		List<VapMessage> failed;
		synchronized (this)
		{
			failed = new ArrayList<VapMessage>(pending.values());
			pending.clear();
		}
		for (VapMessage m : failed)
		{
			VapMessageListener listener;
			synchronized (this)
			{
				listener = requestListeners.get(m.getClass());
			}
			if (listener != null) listener.couldNotDeliverVapMessage(m);
		}
	}
}
