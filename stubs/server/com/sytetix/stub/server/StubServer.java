/*
 * Stand-in for the Sytetix backend server, for trying and testing the app on this machine only.
 * It listens on 127.0.0.1 and speaks the project's VAP protocol with the project's own protocol
 * classes. Its people come from a JSON data file; sessions, presence and preferences are kept in
 * memory. Its standard input takes one-line commands by which the other people act.
 */
package com.sytetix.stub.server;

import com.sytetix.protocol.util.JsonUtil;
import com.sytetix.protocol.vap.datamodel.Pref;
import com.sytetix.protocol.vap.datamodel.User;
import com.sytetix.protocol.vap.message.ForcedDisconnect;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class StubServer
{
	/** The data file: the server's version, the system preferences and the accounts. */
	static class Data
	{
		String server_version;
		Pref system_pref;
		List<Account> accounts;
	}

	static class Account
	{
		String password;
		User user;
	}

	final JsonUtil json = new JsonUtil(JsonUtil.VAP_DATE_FORMAT);
	final Data data;
	private final Map<String, Account> accounts = new ConcurrentHashMap<String, Account>();
	private final Map<String, Account> sessions = new ConcurrentHashMap<String, Account>();
	final Map<Account, Pref> userPrefs = new ConcurrentHashMap<Account, Pref>();
	final List<StubConnection> connections = new CopyOnWriteArrayList<StubConnection>();
	private ServerSocket vapSocket;

	public StubServer(File dataFile) throws IOException
	{
		data = json.getClassFromJsonString(new String(Files.readAllBytes(dataFile.toPath()), StandardCharsets.UTF_8), Data.class);
		for (Account a : data.accounts)
		{
			accounts.put(a.user.getUsername().toString().toLowerCase(Locale.ROOT), a);
		}
	}

	/** Starts listening for VAP connections on 127.0.0.1; port 0 takes a free port. */
	public void start(int vapPort) throws IOException
	{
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
	}

	public int getVapPort()
	{
		return vapSocket.getLocalPort();
	}

	public void stop()
	{
		try
		{
			vapSocket.close();
		}
		catch (IOException e)
		{
			print("closing: " + e);
		}
		for (StubConnection c : connections) c.close();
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

	/**
	 * Runs one console command and returns what it printed. The commands:
	 * <pre>
	 * disconnect CODE   the server forcibly disconnects every logged-in client with CODE
	 * close             every connection is dropped without a word
	 * </pre>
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
			default:
				out = "unknown command: " + line;
		}
		print(out);
		return out;
	}

	static void print(String s)
	{
		System.out.println("[stub] " + s);
	}

	/** Arguments: the data file and the VAP port. Then one command a line on standard input. */
	public static void main(String[] args) throws IOException
	{
		StubServer server = new StubServer(new File(args[0]));
		server.start(Integer.parseInt(args[1]));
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
