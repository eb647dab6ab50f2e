/*
 * Stand-in for the Sytetix backend server, for trying and testing the app on this machine only.
 * It listens on 127.0.0.1, serves the auto-configuration endpoint over HTTP and speaks the project's
 * VAP protocol with the project's own protocol classes. Its people and directory come from a JSON
 * data file; sessions, presence, subscriptions, favorites, contacts, assignments, preferences
 * and alarms are kept in memory, and chats relayed between the logged-in users. Its PBX part (StubPbx)
 * takes the SIP stand-in's lines and puts calls through. Its standard input takes one-line
 * commands by which the other people act.
 */
package com.sytetix.stub.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sytetix.protocol.util.JsonUtil;
import com.sytetix.protocol.vap.datamodel.LicensedCapabilities;
import com.sytetix.protocol.vap.datamodel.CallHistoryEntry;
import com.sytetix.protocol.vap.datamodel.Contact;
import com.sytetix.protocol.vap.datamodel.DirectoryObject;
import com.sytetix.protocol.vap.datamodel.DirectoryObjectId;
import com.sytetix.protocol.vap.datamodel.Pref;
import com.sytetix.protocol.vap.datamodel.Presence;
import com.sytetix.protocol.vap.datamodel.User;
import com.sytetix.protocol.vap.message.ChatMessage;
import com.sytetix.protocol.vap.message.DirectoryRemove;
import com.sytetix.protocol.vap.message.DirectoryUpdate;
import com.sytetix.protocol.vap.message.ForcedDisconnect;
import com.sytetix.protocol.vap.message.VapMessage;
import com.sytetix.protocol.vap.message.WctpRequest;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Writer;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

public class StubServer
{
	/**
	 * The data file: the server's version, what auto-configuration tells the app (features and
	 * settings), the system preferences and the accounts.
	 */
	static class Data
	{
		String server_version;
		List<Integer> features;
		Map<String, Object> settings;
		Pref system_pref;
		List<Account> accounts;
		List<DirectoryObject> directory;
	}

	static class Account
	{
		String password;
		User user;
		/** The call history, newest first. */
		List<CallHistoryEntry> calls;
	}

	/** An alarm sent to a user, and what the user's app told about it. */
	static class Alarm
	{
		final WctpRequest request;
		/** the read receipt came */
		boolean read;
		/** the reply, or null */
		String reply;

		Alarm(WctpRequest request)
		{
			this.request = request;
		}

		@Override
		public String toString()
		{
			return request.getMessageId() + " " + request.getPriority() + " " + (read ? "READ" : "UNREAD")
					+ (reply != null ? " reply=" + reply : "") + ": " + request.getText();
		}
	}

	final JsonUtil json = new JsonUtil(JsonUtil.VAP_DATE_FORMAT);
	final Data data;
	private final Map<String, Account> accounts = new ConcurrentHashMap<String, Account>();
	private final Map<String, Account> sessions = new ConcurrentHashMap<String, Account>();
	final Map<Account, Pref> userPrefs = new ConcurrentHashMap<Account, Pref>();
	private final Map<Account, List<Contact>> contacts = new ConcurrentHashMap<Account, List<Contact>>();
	private final Map<Account, List<DirectoryObjectId>> favorites = new ConcurrentHashMap<Account, List<DirectoryObjectId>>();
	private final AtomicInteger chatCount = new AtomicInteger();
	private final Map<Account, Map<String, Alarm>> alarms = new ConcurrentHashMap<Account, Map<String, Alarm>>();
	private final AtomicInteger alarmCount = new AtomicInteger();
	final List<StubConnection> connections = new CopyOnWriteArrayList<StubConnection>();
	final StubDirectory directory;
	private final StubPbx pbx = new StubPbx(this);
	private ServerSocket vapSocket;
	private HttpServer httpServer;

	public StubServer(File dataFile) throws IOException
	{
		data = json.getClassFromJsonString(new String(Files.readAllBytes(dataFile.toPath()), StandardCharsets.UTF_8), Data.class);
		List<User> users = new ArrayList<User>();
		for (Account a : data.accounts)
		{
			accounts.put(a.user.getUsername().toString().toLowerCase(Locale.ROOT), a);
			users.add(a.user);
			if (a.calls == null) a.calls = new ArrayList<CallHistoryEntry>();
		}
		directory = new StubDirectory(json, data.directory, users);
	}

	/**
	 * Starts listening on 127.0.0.1 for VAP connections and for auto-configuration requests over
	 * HTTP; port 0 takes a free port. The PBX listens for SIP lines on a free port, which
	 * auto-configuration tells.
	 */
	public void start(int vapPort, int httpPort) throws IOException
	{
		httpServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), httpPort), 0);
		httpServer.createContext("/autoconfig", new HttpHandler()
		{
			@Override
			public void handle(HttpExchange exchange) throws IOException
			{
				autoconfig(exchange);
			}
		});
		httpServer.start();
		print("auto-configuration on http://127.0.0.1:" + getHttpPort() + "/autoconfig");
		vapSocket = new ServerSocket(vapPort, 50, InetAddress.getLoopbackAddress());
		Thread acceptor = new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				accept();
			}
		}, "stub-vap-accept");
		acceptor.setDaemon(true);
		acceptor.start();
		print("VAP listening on 127.0.0.1:" + getVapPort());
		pbx.start();
	}

	public int getVapPort()
	{
		return vapSocket.getLocalPort();
	}

	public int getHttpPort()
	{
		return httpServer.getAddress().getPort();
	}

	/**
	 * Answers GET /autoconfig?client_type=TYPE with the VAP server's address, the features and the
	 * settings, to which the PBX's address is added as "sip_host" and "sip_port"; a client type
	 * that no licence knows is refused.
	 */
	private void autoconfig(HttpExchange exchange) throws IOException
	{
		String query = exchange.getRequestURI().getQuery();
		print("<- HTTP " + exchange.getRequestMethod() + " " + exchange.getRequestURI());
		int status = 200;
		Map<String, Object> config = new LinkedHashMap<String, Object>();
		try
		{
			LicensedCapabilities.ClientType.valueOf(query != null && query.startsWith("client_type=") ? query.substring(12) : "");
			config.put("vap_host", "127.0.0.1");
			config.put("vap_port", getVapPort());
			config.put("features", data.features);
			Map<String, Object> settings = new LinkedHashMap<String, Object>();
			if (data.settings != null) settings.putAll(data.settings);
			settings.put("sip_host", "127.0.0.1");
			settings.put("sip_port", pbx.getPort());
			config.put("settings", settings);
		}
		catch (IllegalArgumentException e)
		{
			status = 400;
			config.put("error", "unknown client type");
		}
		byte[] body = json.getJsonStringFromClass(config).getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json");
		exchange.sendResponseHeaders(status, body.length);
		try (OutputStream out = exchange.getResponseBody())
		{
			out.write(body);
		}
		print("-> HTTP " + status + " " + new String(body, StandardCharsets.UTF_8));
	}

	public void stop()
	{
		httpServer.stop(0);
		try
		{
			vapSocket.close();
		}
		catch (IOException e)
		{
			print("closing: " + e);
		}
		for (StubConnection c : connections) c.close();
		pbx.stop();
	}

	private void accept()
	{
		while (!vapSocket.isClosed())
		{
			try
			{
				Socket s = vapSocket.accept();
				StubConnection c = new StubConnection(this, s);
				connections.add(c);
				Thread t = new Thread(c, "stub-vap-" + s.getPort());
				t.setDaemon(true);
				t.start();
			}
			catch (IOException e)
			{
				if (!vapSocket.isClosed()) print("accept: " + e);
			}
		}
	}

	/** The account of a user name and password, or null when they don't match. */
	Account login(String username, String password)
	{
		Account a = username == null ? null : accounts.get(username.toLowerCase(Locale.ROOT));
		return a != null && a.password.equals(password) ? a : null;
	}

	String newSession(Account a)
	{
		String token = UUID.randomUUID().toString();
		sessions.put(token, a);
		return token;
	}

	/** The account of a live session token, or null. */
	Account session(String token)
	{
		return token == null ? null : sessions.get(token);
	}

	void endSession(String token)
	{
		if (token != null) sessions.remove(token);
	}

	/** The account's personal contacts. */
	List<Contact> contacts(Account a)
	{
		List<Contact> list = contacts.get(a);
		if (list == null)
		{
			list = new CopyOnWriteArrayList<Contact>();
			contacts.put(a, list);
		}
		return list;
	}

	/** The ids of the account's favorite users, in the order they were added. */
	List<DirectoryObjectId> favorites(Account a)
	{
		return favorites.computeIfAbsent(a, k -> new CopyOnWriteArrayList<DirectoryObjectId>());
	}

	/** The account of a user id, or null. */
	Account accountOf(String userId)
	{
		for (Account a : data.accounts)
		{
			if (a.user.getUserId().equals(userId)) return a;
		}
		return null;
	}

	/**
	 * Sends a chat from the account to each connection of another account whose user is among the
	 * recipients (user ids); returns how many connections got it.
	 */
	int relayChat(Account from, List<String> to, String subject, String text)
	{
		int sent = 0;
		for (StubConnection c : connections)
		{
			if (c.account == null || c.account == from || !to.contains(c.account.user.getUserId())) continue;
			ChatMessage chat = new ChatMessage(from.user.getUserId(), from.user.backupDisplayName(), to, subject, text);
			chat.setMsgKey("chat" + chatCount.incrementAndGet());
			c.send(chat);
			sent++;
		}
		return sent;
	}

	/** The account's alarms by id, in the order they were sent. */
	Map<String, Alarm> alarms(Account a)
	{
		return alarms.computeIfAbsent(a, k -> Collections.synchronizedMap(new LinkedHashMap<String, Alarm>()));
	}

	/**
	 * Sends a new alarm to the user: it is kept for the user and goes to each of the user's
	 * connections. Choices are comma-separated, "-" for none; a choice "TEXT|LINK" opens the link.
	 */
	private String sendAlarm(Account a, String priority, String choices, String text)
	{
		int n = alarmCount.incrementAndGet();
		WctpRequest request = new WctpRequest("A" + n, priority.toUpperCase(Locale.ROOT), text,
				choices.equals("-") ? new ArrayList<String>() : new ArrayList<String>(Arrays.asList(choices.split(","))), new Date());
		request.setMsgKey("wctp" + n);
		alarms(a).put(request.getMessageId(), new Alarm(request));
		int sent = 0;
		for (StubConnection c : connections)
		{
			if (c.account != a) continue;
			c.send(request);
			sent++;
		}
		return "alarm " + request.getMessageId() + " to " + a.user.getUsername() + " (" + sent + " connections)";
	}

	/** The account of a user name, or null. */
	Account account(String username)
	{
		return accounts.get(username.toLowerCase(Locale.ROOT));
	}

	/** Sends the message to each connection subscribed to one of the objects. */
	void pushToSubscribers(List<DirectoryObjectId> objIds, VapMessage m)
	{
		for (StubConnection c : connections)
		{
			if (c.isSubscribed(objIds)) c.send(m);
		}
	}

	/**
	 * A user's presence changed: the subscribers of the user and of the objects the user is in
	 * get the updated user.
	 */
	void presenceChanged(User user, Presence presence)
	{
		user.setPresence(presence);
		List<DirectoryObjectId> ids = directory.parentsOf(user);
		ids.add(user.getObjId());
		pushToSubscribers(ids, new DirectoryUpdate(Collections.singletonList(user)));
	}

	/**
	 * Runs one console command and returns what it printed. The commands:
	 * <pre>
	 * disconnect CODE            the server forcibly disconnects every logged-in client with CODE
	 * close                      every connection is dropped without a word
	 * presence USER PRESENCE     the user's presence changes (AVAILABLE, BUSY, OFFLINE)
	 * remove TYPE ID             the object leaves its parent, e.g. "remove person p1"; "remove alarm
	 *                            A1" withdraws the alarm, whose read receipts and replies are then refused
	 * unsubscribe                the server ends every directory subscription
	 * alarm USER PRIORITY CHOICES TEXT...
	 *                            an alarm goes to the user (priority LOW, NORMAL or HIGH; choices
	 *                            comma-separated, "-" for none, e.g. "Accept,Decline,Chart|https://x")
	 * alarms USER                the user's alarms: read or not, and the reply
	 * chat FROM_USER TEXT...     the user sends the chat to each other logged-in user; the app's
	 *                            chats are relayed to their recipients, answered by a chat status
	 *                            and printed ("CHAT ...")
	 * </pre>
	 * Calls, the console playing the other person (each call has a uuid, printed when it starts; the
	 * commands below act on the newest call they fit, or on the call with the uuid given last):
	 * <pre>
	 * call FROM_USER             the user calls the app whose SIP line registered last: the app gets
	 *                            the call notification and its SIP line the incoming call
	 * cancel [UUID]              the caller of a ringing incoming call gives up: the app gets the
	 *                            call cancel notification; the call is missed
	 * answer [UUID]              the far end of the app's ringing call answers
	 * busy [UUID]                the far end of the app's ringing call is busy (486)
	 * hold [UUID]                the far end puts the connected call on hold
	 * resume [UUID]              the far end takes it off hold
	 * dtmf D [UUID]              the far end presses key D (0-9, *, #, A-D)
	 * stream down|up [UUID]      the connected call's stream goes down (no audio from the far end),
	 *                            or comes back up
	 * hangup [UUID]              the far end hangs up the connected call, or declines the app's
	 *                            ringing call (603)
	 * called USER PARTY          the user calls PARTY (a user, an extension or an outside number)
	 *                            from another phone of theirs, and nobody answers: a call in the
	 *                            call history that the app's line had no part in
	 * </pre>
	 * The app's calls to a number that is no user's extension fail with 404, to an offline user with
	 * 480. Each call that ends goes into both parties' call history; one not answered is missed by
	 * the called party.
	 */
	public String command(String line)
	{
		String[] w = line.trim().split("\\s+");
		String out;
		switch (w[0])
		{
			case "disconnect":
				int n = 0;
				for (StubConnection c : connections)
				{
					if (c.account == null) continue;
					c.send(new ForcedDisconnect(Integer.parseInt(w[1])));
					c.close();
					n++;
				}
				out = "disconnected " + n;
				break;
			case "close":
				for (StubConnection c : connections) c.close();
				out = "closed";
				break;
			case "presence":
				Account a = account(w[1]);
				if (a == null)
				{
					out = "no user " + w[1];
					break;
				}
				presenceChanged(a.user, Presence.valueOf(w[2].toUpperCase(Locale.ROOT)));
				out = w[1] + " is " + a.user.getPresence();
				break;
			case "remove":
				if (w[1].equals("alarm"))
				{
					boolean withdrawn = false;
					for (Map<String, Alarm> of : alarms.values()) withdrawn |= of.remove(w[2]) != null;
					out = withdrawn ? "withdrew alarm " + w[2] : "no alarm " + w[2];
					break;
				}
				DirectoryObject o = directory.get(new DirectoryObjectId(w[1], w[2]));
				if (o == null)
				{
					out = "no object " + w[1] + " " + w[2];
					break;
				}
				DirectoryObject parent = directory.removeFromParent(o);
				List<DirectoryObjectId> ids = new ArrayList<DirectoryObjectId>();
				ids.add(o.getObjId());
				if (parent != null) ids.add(parent.getObjId());
				pushToSubscribers(ids, new DirectoryRemove(o, parent));
				out = "removed " + o.getDisplayName() + " from " + (parent == null ? null : parent.getDisplayName());
				break;
			case "alarm":
				if (w.length < 5)
				{
					out = "usage: alarm USER PRIORITY CHOICES TEXT...";
					break;
				}
				Account to = account(w[1]);
				out = to == null ? "no user " + w[1] : sendAlarm(to, w[2], w[3], line.trim().split("\\s+", 5)[4]);
				break;
			case "alarms":
				Account of = w.length > 1 ? account(w[1]) : null;
				if (of == null)
				{
					out = w.length > 1 ? "no user " + w[1] : "usage: alarms USER";
					break;
				}
				List<String> lines = new ArrayList<String>();
				synchronized (alarms(of))
				{
					for (Alarm alarm : alarms(of).values()) lines.add(alarm.toString());
				}
				out = lines.isEmpty() ? "no alarms for " + w[1] : String.join("\n", lines);
				break;
			case "chat":
				Account sender = w.length > 2 ? account(w[1]) : null;
				if (sender == null)
				{
					out = w.length > 2 ? "no user " + w[1] : "usage: chat FROM_USER TEXT...";
					break;
				}
				Set<String> loggedIn = new LinkedHashSet<String>();
				for (StubConnection c : connections)
				{
					if (c.account != null && c.account != sender) loggedIn.add(c.account.user.getUserId());
				}
				int got = 0;
				for (String id : loggedIn)
				{
					got += relayChat(sender, Collections.singletonList(id), null, line.trim().split("\\s+", 3)[2]);
				}
				out = "chat from " + w[1] + " to " + got + " connections";
				break;
			case "unsubscribe":
				for (StubConnection c : connections) c.cancelSubscriptions();
				out = "subscriptions cancelled";
				break;
			default:
				out = pbx.command(w);
				if (out == null) out = "unknown command: " + line;
		}
		print(out);
		return out;
	}

	static void print(String s)
	{
		System.out.println("[stub] " + s);
	}

	/** Prints the line, with what it goes over ("" for VAP, "SIP " for a SIP line), and sends it. */
	static void send(Writer out, String over, String line)
	{
		print("-> " + over + line);
		try
		{
			synchronized (out)
			{
				out.write(line + "\n");
				out.flush();
			}
		}
		catch (IOException e)
		{
			print(over + "send failed: " + e);
		}
	}

	/**
	 * Arguments: the data file, the VAP port and the auto-configuration (HTTP) port. Then one
	 * command a line on standard input.
	 */
	public static void main(String[] args) throws IOException
	{
		StubServer server = new StubServer(new File(args[0]));
		server.start(Integer.parseInt(args[1]), Integer.parseInt(args[2]));
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
		String line;
		while ((line = in.readLine()) != null)
		{
			if (!line.trim().isEmpty()) server.command(line);
		}
		// keep serving when standard input ends
		while (true)
		{
			try
			{
				Thread.sleep(Long.MAX_VALUE);
			}
			catch (InterruptedException e)
			{
				return;
			}
		}
	}
}
