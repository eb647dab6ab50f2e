/*
 * One client's VAP connection to the stub server (see StubServer): it answers each request from
 * the server's state and prints what it receives.
 */
package com.sytetix.stub.server;

import com.sytetix.protocol.vap.datamodel.Pref;
import com.sytetix.protocol.vap.datamodel.ServerErrorCodes;
import com.sytetix.protocol.vap.message.Ack;
import com.sytetix.protocol.vap.message.Announce;
import com.sytetix.protocol.vap.message.ClientUpdate;
import com.sytetix.protocol.vap.message.Confirm;
import com.sytetix.protocol.vap.message.ContinueRequest;
import com.sytetix.protocol.vap.message.ErrorMessage;
import com.sytetix.protocol.vap.message.LoginRequest;
import com.sytetix.protocol.vap.message.LoginResponse;
import com.sytetix.protocol.vap.message.LogoutRequest;
import com.sytetix.protocol.vap.message.PrefRequest;
import com.sytetix.protocol.vap.message.PrefResponse;
import com.sytetix.protocol.vap.message.PrefUpdate;
import com.sytetix.protocol.vap.message.ProfileUpdate;
import com.sytetix.protocol.vap.message.VapMessage;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

class StubConnection implements Runnable
{
	private final StubServer server;
	private final Socket socket;
	private final Writer out;
	/** The logged-in account, null before login and after logout. */
	volatile StubServer.Account account;
	private String sessionToken;

	StubConnection(StubServer server, Socket socket) throws IOException
	{
		this.server = server;
		this.socket = socket;
		this.out = new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8);
	}

	@Override
	public void run()
	{
		try
		{
			BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
			String line;
			while ((line = in.readLine()) != null)
			{
				if (line.trim().isEmpty()) continue;
				StubServer.print("<- " + line);
				VapMessage m;
				try
				{
					m = server.json.decodeMessage(line);
				}
				catch (RuntimeException e)
				{
					StubServer.print("bad message: " + e);
					continue;
				}
				if (m != null) handle(m);
			}
		}
		catch (IOException e)
		{
			StubServer.print("connection ended: " + e);
		}
		close();
	}

	void send(VapMessage m)
	{
		String line = server.json.getJsonStringFromClass(m);
		StubServer.print("-> " + line);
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
			StubServer.print("send failed: " + e);
		}
	}

	void close()
	{
		server.connections.remove(this);
		try
		{
			socket.close();
		}
		catch (IOException e)
		{
			StubServer.print("close: " + e);
		}
	}

	private void reply(VapMessage request, VapMessage answer)
	{
		answer.setMsgKey(request.getMsgKey());
		send(answer);
	}

	private void error(VapMessage request, int code, String text)
	{
		send(new ErrorMessage(code, text, request));
	}

	private void handle(VapMessage m)
	{
		if (m instanceof Announce)
		{
			reply(m, new Confirm(server.data.server_version));
		}
		else if (m instanceof LoginRequest)
		{
			login((LoginRequest)m);
		}
		else if (m instanceof ContinueRequest)
		{
			String token = ((ContinueRequest)m).getSessionToken();
			StubServer.Account a = server.session(token);
			if (a == null)
			{
				error(m, ServerErrorCodes.INVALID_SESSION_TOKEN, "No such session");
				return;
			}
			account = a;
			sessionToken = token;
			reply(m, new Ack());
		}
		else if (account == null)
		{
			error(m, ServerErrorCodes.NOT_LOGGED_IN, "Not logged in");
		}
		else if (m instanceof LogoutRequest)
		{
			server.endSession(sessionToken);
			account = null;
			sessionToken = null;
			reply(m, new Ack());
		}
		else if (m instanceof ClientUpdate)
		{
			reply(m, new Ack());
		}
		else if (m instanceof ProfileUpdate)
		{
			account.user.setPresence(((ProfileUpdate)m).getPresence());
			reply(m, new Ack());
		}
		else if (m instanceof PrefRequest)
		{
			reply(m, new PrefResponse(server.userPrefs.get(account), server.data.system_pref));
		}
		else if (m instanceof PrefUpdate)
		{
			Pref pref = ((PrefUpdate)m).getPref();
			if (pref == null)
			{
				error(m, ServerErrorCodes.BAD_REQUEST, "No preferences");
				return;
			}
			server.userPrefs.put(account, pref);
			reply(m, new Ack());
		}
		else
		{
			error(m, ServerErrorCodes.BAD_REQUEST, "Not supported: " + m.getClass().getSimpleName());
		}
	}

	private void login(LoginRequest m)
	{
		StubServer.Account a;
		String token;
		if (m.getSessionToken() != null)
		{
			a = server.session(m.getSessionToken());
			token = m.getSessionToken();
			if (a == null || (m.getUsername() != null && !a.user.getUsername().equals(m.getUsername())))
			{
				error(m, ServerErrorCodes.INVALID_SESSION_TOKEN, "Invalid session token");
				return;
			}
		}
		else
		{
			a = server.login(m.getUsername() != null ? m.getUsername().toString() : null, m.getPassword());
			if (a == null)
			{
				error(m, ServerErrorCodes.INVALID_CREDENTIALS, "Wrong user name or password");
				return;
			}
			token = server.newSession(a);
		}
		account = a;
		sessionToken = token;
		reply(m, new LoginResponse(true, a.user, token));
	}
}
