/*
 * The PBX part of the stub server (see StubServer), for trying and testing the app on this machine
 * only. The SIP stand-in (com.sytetix.sip.SytetixSIPClient) registers a line here over TCP, one
 * JSON object a line (its javadoc gives the messages). The PBX puts the app's calls through to the
 * other people, whom the console plays, and records each call in both parties' call history.
 */
package com.sytetix.stub.server;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sytetix.protocol.vap.datamodel.CallHistoryEntry;
import com.sytetix.protocol.vap.datamodel.Presence;
import com.sytetix.protocol.vap.datamodel.User;
import com.sytetix.protocol.vap.message.CallCancelNotification;
import com.sytetix.protocol.vap.message.CallNotification;
import com.sytetix.protocol.vap.message.VapMessage;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Carries call signalling only: each call is a record on a JSON line, the console plays every far
 * end, and no audio is ever set up, unlike a real PBX, where an answered call carries the parties'
 * voices.
 */
class StubPbx
{
	/** One app's SIP line, registered for the account of a live session. */
	private class Line implements Runnable
	{
		final Socket socket;
		final Writer out;
		/** Null until registered. */
		StubServer.Account account;

		Line(Socket socket) throws IOException
		{
			this.socket = socket;
			this.out = new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8);
		}

		@Override
		public void run()
		{
			try
			{
				BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
				String l;
				while ((l = in.readLine()) != null)
				{
					if (l.trim().isEmpty()) continue;
					StubServer.print("<- SIP " + l);
					try
					{
						handle(this, JsonParser.parseString(l).getAsJsonObject());
					}
					catch (RuntimeException e)
					{
						StubServer.print("bad SIP message: " + e);
					}
				}
			}
			catch (IOException e)
			{
				StubServer.print("SIP line ended: " + e);
			}
			closed(this);
		}

		void send(JsonObject m)
		{
			StubServer.send(out, "SIP ", m.toString());
		}

		String name()
		{
			return account != null ? account.user.getUsername() + " (" + account.user.getExtension() + ")" : "unregistered line";
		}
	}

	private enum State
	{
		RINGING,
		CONNECTED
	}

	/** A call between an app's line and another person, whom the console plays. */
	private static class Call
	{
		final String uuid;
		final Line line;
		final StubServer.Account other;
		/** The other person called the app. */
		final boolean incoming;
		final Date started = new Date();
		/** The app's id of the call; null while an incoming call is only offered. */
		String callId;
		State state = State.RINGING;
		Date answered;

		Call(String uuid, Line line, StubServer.Account other, boolean incoming)
		{
			this.uuid = uuid;
			this.line = line;
			this.other = other;
			this.incoming = incoming;
		}

		String name()
		{
			return uuid + " " + (incoming ? other.user.getUsername() + " -> " + line.account.user.getUsername()
					: line.account.user.getUsername() + " -> " + other.user.getUsername());
		}
	}

	private final StubServer server;
	private ServerSocket socket;
	/** The registered lines, the latest last. */
	private final List<Line> lines = new CopyOnWriteArrayList<Line>();
	/** The calls being set up or going on, the newest last. */
	private final List<Call> calls = new CopyOnWriteArrayList<Call>();
	private final AtomicInteger callCount = new AtomicInteger();

	StubPbx(StubServer server)
	{
		this.server = server;
	}

	/** Listens on 127.0.0.1 on a free port for SIP lines. */
	void start() throws IOException
	{
		socket = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
		Thread acceptor = new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				while (!socket.isClosed())
				{
					try
					{
						Socket s = socket.accept();
						Thread t = new Thread(new Line(s), "stub-sip-" + s.getPort());
						t.setDaemon(true);
						t.start();
					}
					catch (IOException e)
					{
						if (!socket.isClosed()) StubServer.print("SIP accept: " + e);
					}
				}
			}
		}, "stub-sip-accept");
		acceptor.setDaemon(true);
		acceptor.start();
		StubServer.print("PBX (SIP lines) listening on 127.0.0.1:" + getPort());
	}

	int getPort()
	{
		return socket.getLocalPort();
	}

	void stop()
	{
		try
		{
			socket.close();
		}
		catch (IOException e)
		{
			StubServer.print("closing the PBX: " + e);
		}
		for (Line l : lines)
		{
			try
			{
				l.socket.close();
			}
			catch (IOException e)
			{
				StubServer.print("closing a SIP line: " + e);
			}
		}
	}

	private static JsonObject event(String event, Call c)
	{
		JsonObject m = new JsonObject();
		m.addProperty("event", event);
		if (c != null)
		{
			if (c.callId != null) m.addProperty("call", c.callId);
			m.addProperty("uuid", c.uuid);
		}
		return m;
	}

	private static JsonObject error(String event, Call c, String callId, int code, String reason, String op)
	{
		JsonObject m = event(event, c);
		if (c == null) m.addProperty("call", callId);
		m.addProperty("code", code);
		m.addProperty("reason", reason);
		if (op != null) m.addProperty("op", op);
		return m;
	}

	private static String string(JsonObject m, String key)
	{
		return m.has(key) && !m.get(key).isJsonNull() ? m.get(key).getAsString() : null;
	}

	/** The account whose user has the number as extension, or null. */
	private StubServer.Account byNumber(String number)
	{
		User u = number == null ? null : server.directory.byExtension(number);
		return u == null ? null : server.account(u.getUsername().toString());
	}

	/** The line's call with the app's call id, or null. */
	private Call call(Line line, String callId)
	{
		for (Call c : calls)
		{
			if (c.line == line && callId != null && callId.equals(c.callId)) return c;
		}
		return null;
	}

	/** One request of a line. */
	private synchronized void handle(Line line, JsonObject m)
	{
		String op = string(m, "op");
		String callId = string(m, "call");
		if ("register".equals(op))
		{
			StubServer.Account a = server.session(string(m, "token"));
			JsonObject answer = event("registered", null);
			if (a == null || !a.user.getExtension().equals(string(m, "ext")))
			{
				answer.addProperty("code", 403);
				answer.addProperty("reason", "Forbidden");
				line.send(answer);
				return;
			}
			line.account = a;
			lines.add(line);
			answer.addProperty("code", 200);
			line.send(answer);
			StubServer.print("SIP line registered: " + line.name());
			return;
		}
		if (line.account == null)
		{
			StubServer.print("SIP request on an unregistered line ignored");
			return;
		}
		Call c = call(line, callId);
		switch (op)
		{
			case "invite":
				StubServer.Account to = byNumber(string(m, "to"));
				if (to == null)
				{
					line.send(error("error", null, callId, 404, "Not Found", op));
					return;
				}
				if (to.user.getPresence() == Presence.OFFLINE)
				{
					line.send(error("error", null, callId, 480, "Temporarily Unavailable", op));
					return;
				}
				c = new Call("call" + callCount.incrementAndGet(), line, to, false);
				c.callId = callId;
				calls.add(c);
				line.send(event("started", c));
				line.send(event("ringing", c));
				StubServer.print("CALL " + c.name() + " (from " + string(m, "from_name") + ", " + string(m, "from")
						+ ") rings: answer, busy or hangup");
				return;
			case "answer":
				c = offered(line, string(m, "uuid"));
				if (c == null)
				{
					JsonObject failed = error("error", null, callId, 481, "Call/Transaction Does Not Exist", op);
					failed.addProperty("uuid", string(m, "uuid"));
					line.send(failed);
					return;
				}
				c.callId = callId;
				c.state = State.CONNECTED;
				c.answered = new Date();
				line.send(event("started", c));
				line.send(event("established", c));
				StubServer.print("CALL " + c.name() + " answered");
				return;
			case "reject":
				c = offered(line, string(m, "uuid"));
				if (c != null)
				{
					end(c);
					StubServer.print("CALL " + c.name() + " declined");
				}
				return;
			case "hangup":
				if (c == null) return;
				line.send(event("hungup", c));
				end(c);
				StubServer.print("CALL " + c.name() + " hung up by " + line.account.user.getUsername());
				return;
			case "hold":
			case "resume":
				if (c == null || c.state != State.CONNECTED)
				{
					line.send(error("error", c, callId, 481, "Call/Transaction Does Not Exist", op));
					return;
				}
				line.send(event(op.equals("hold") ? "held" : "resumed", c));
				StubServer.print("CALL " + c.name() + (op.equals("hold") ? " held" : " resumed") + " by " + line.account.user.getUsername());
				return;
			case "dtmf":
				if (c != null) StubServer.print("CALL " + c.name() + ": " + line.account.user.getUsername() + " pressed " + string(m, "digit"));
				return;
			case "transfer":
				transfer(line, c, callId, m);
				return;
			default:
				StubServer.print("unknown SIP request: " + m);
		}
	}

	/** The incoming call offered to the line with the uuid and not answered, or null. */
	private Call offered(Line line, String uuid)
	{
		for (Call c : calls)
		{
			if (c.line == line && c.incoming && c.state == State.RINGING && c.uuid.equals(uuid)) return c;
		}
		return null;
	}

	/**
	 * Hands the call's far end to a number (blind) or to the far end of another call of the line
	 * (attended, "replaces"); the transferred calls are over for the app.
	 */
	private void transfer(Line line, Call c, String callId, JsonObject m)
	{
		if (c == null || c.state != State.CONNECTED)
		{
			line.send(error("transfer_error", c, callId, 481, "Call/Transaction Does Not Exist", null));
			return;
		}
		if (m.has("replaces"))
		{
			Call target = call(line, string(m, "replaces"));
			if (target == null || target.state != State.CONNECTED)
			{
				line.send(error("transfer_error", c, callId, 481, "Call/Transaction Does Not Exist", null));
				return;
			}
			line.send(event("transferred", c));
			line.send(event("transferred", target));
			end(c);
			end(target);
			StubServer.print("CALL " + c.name() + " and " + target.name() + " transferred: " + c.other.user.getUsername()
					+ " now talks to " + target.other.user.getUsername());
			return;
		}
		StubServer.Account to = byNumber(string(m, "to"));
		if (to == null || to.user.getPresence() == Presence.OFFLINE)
		{
			line.send(error("transfer_error", c, callId, to == null ? 404 : 480, to == null ? "Not Found" : "Temporarily Unavailable", null));
			return;
		}
		// A blind transfer succeeds here at once: the target is only looked up and checked for
		// being online, and it is never rung and gets no call history entry, unlike a real blind
		// transfer, where the target's phone rings and the caller's history records the new call.
		line.send(event("transferred", c));
		end(c);
		StubServer.print("CALL " + c.name() + " transferred: " + c.other.user.getUsername() + " now talks to " + to.user.getUsername());
	}

	/** A line closed: its calls end. */
	private synchronized void closed(Line line)
	{
		lines.remove(line);
		for (Call c : calls)
		{
			if (c.line != line) continue;
			end(c);
			StubServer.print("CALL " + c.name() + " ended with the line");
		}
		StubServer.print("SIP line closed: " + line.name());
	}

	/** The call is over: it goes into both parties' call history, missed when not answered. */
	private void end(Call c)
	{
		calls.remove(c);
		StubServer.Account app = c.line.account;
		Date finished = c.answered != null ? new Date() : c.started;
		String answeredType = c.answered != null ? CallHistoryEntry.INCOMING : CallHistoryEntry.MISSED;
		record(app, c, c.incoming ? answeredType : CallHistoryEntry.OUTGOING, finished, c.other);
		record(c.other, c, c.incoming ? CallHistoryEntry.OUTGOING : answeredType, finished, app);
	}

	private static void record(StubServer.Account a, Call c, String type, Date finished, StubServer.Account party)
	{
		record(a, c.uuid, c.started, type, finished, party, null);
	}

	/** Records the call with the party, or with the number when the party is null. */
	private static void record(StubServer.Account a, String uuid, Date started, String type, Date finished, StubServer.Account party, String number)
	{
		User user = party == null ? null : new User(party.user.getObjId());
		if (user != null)
		{
			user.setDisplayName(party.user.getDisplayName());
			user.setExtension(party.user.getExtension());
		}
		synchronized (a)
		{
			int id = 1;
			for (CallHistoryEntry e : a.calls) id = Math.max(id, e.getEntryId() + 1);
			a.calls.add(0, new CallHistoryEntry(id, uuid, type, started, finished, !type.equals(CallHistoryEntry.MISSED), user, null, number, null));
		}
	}

	/** Sends the message to each VAP connection of the account. */
	private int sendToApp(StubServer.Account a, VapMessage m)
	{
		int n = 0;
		for (StubConnection conn : server.connections)
		{
			if (conn.account != a) continue;
			conn.send(m);
			n++;
		}
		return n;
	}

	/**
	 * The newest call in the state (any state when null), outgoing only when asked, or the call
	 * with the uuid when one is given.
	 */
	private Call pick(String uuid, State state, boolean outgoingOnly, boolean incomingOnly)
	{
		for (int i = calls.size() - 1; i >= 0; i--)
		{
			Call c = calls.get(i);
			if (uuid != null && !uuid.equals(c.uuid)) continue;
			if ((state == null || c.state == state) && !(outgoingOnly && c.incoming) && !(incomingOnly && !c.incoming)) return c;
		}
		return null;
	}

	/** The console: see StubServer.command. */
	synchronized String command(String[] w)
	{
		Call c;
		switch (w[0])
		{
			case "call":
				if (w.length < 2) return "usage: call FROM_USER";
				StubServer.Account from = server.account(w[1]);
				if (from == null) return "no user " + w[1];
				if (lines.isEmpty()) return "nobody to call: no app has a SIP line (480)";
				// Offers the call to whichever line registered last, whatever its account, whereas
				// a real PBX routes a call by the number dialled; with several apps registered,
				// only the newest one rings.
				Line line = lines.get(lines.size() - 1);
				c = new Call("call" + callCount.incrementAndGet(), line, from, true);
				calls.add(c);
				JsonObject offer = event("incoming", c);
				offer.addProperty("from", from.user.getExtension());
				offer.addProperty("name", from.user.getDisplayName());
				line.send(offer);
				int n = sendToApp(line.account, new CallNotification(from.user.getObjId().getId(), from.user.getDisplayName(),
						from.user.getExtension(), c.uuid));
				return "CALL " + c.name() + " rings (" + n + " connections): cancel, or the app answers";
			case "cancel":
				c = pick(w.length > 1 ? w[1] : null, State.RINGING, false, true);
				if (c == null) return "no incoming call ringing";
				c.line.send(event("cancelled", c));
				sendToApp(c.line.account, new CallCancelNotification(c.uuid));
				end(c);
				return "CALL " + c.name() + " cancelled: missed";
			case "answer":
			case "busy":
				c = pick(w.length > 1 ? w[1] : null, State.RINGING, true, false);
				if (c == null) return "no outgoing call ringing";
				if (w[0].equals("answer"))
				{
					c.state = State.CONNECTED;
					c.answered = new Date();
					c.line.send(event("established", c));
					return "CALL " + c.name() + " answered";
				}
				c.line.send(error("error", c, null, 486, "Busy Here", "invite"));
				end(c);
				return "CALL " + c.name() + " busy";
			case "hold":
			case "resume":
				c = pick(w.length > 1 ? w[1] : null, State.CONNECTED, false, false);
				if (c == null) return "no call connected";
				c.line.send(event(w[0].equals("hold") ? "held" : "resumed", c));
				return "CALL " + c.name() + (w[0].equals("hold") ? " held" : " resumed");
			case "dtmf":
				if (w.length < 2 || w[1].length() != 1) return "usage: dtmf DIGIT";
				c = pick(w.length > 2 ? w[2] : null, State.CONNECTED, false, false);
				if (c == null) return "no call connected";
				JsonObject key = event("dtmf", c);
				key.addProperty("digit", w[1].toUpperCase(Locale.ROOT));
				c.line.send(key);
				return "CALL " + c.name() + ": pressed " + w[1];
			case "stream":
				if (w.length < 2 || !w[1].matches("down|up")) return "usage: stream down|up";
				c = pick(w.length > 2 ? w[2] : null, State.CONNECTED, false, false);
				if (c == null) return "no call connected";
				c.line.send(event("stream_" + w[1], c));
				return "CALL " + c.name() + ": stream " + w[1];
			case "hangup":
				c = pick(w.length > 1 ? w[1] : null, State.CONNECTED, false, false);
				if (c == null) c = pick(w.length > 1 ? w[1] : null, State.RINGING, true, false);
				if (c == null) return "no call to hang up";
				if (c.state == State.CONNECTED)
				{
					c.line.send(event("hungup", c));
				}
				else
				{
					c.line.send(error("error", c, null, 603, "Decline", "invite"));
				}
				end(c);
				return "CALL " + c.name() + (c.answered != null ? " hung up" : " declined");
			case "called":
				if (w.length < 3) return "usage: called USER PARTY";
				StubServer.Account caller = server.account(w[1]);
				if (caller == null) return "no user " + w[1];
				StubServer.Account party = server.account(w[2]) != null ? server.account(w[2]) : byNumber(w[2]);
				String uuid = "call" + callCount.incrementAndGet();
				Date now = new Date();
				record(caller, uuid, now, CallHistoryEntry.OUTGOING, now, party, party == null ? w[2] : null);
				if (party != null) record(party, uuid, now, CallHistoryEntry.MISSED, now, caller, null);
				return "CALL " + uuid + " " + w[1] + " -> " + w[2] + " from another phone: not answered";
			default:
				return null;
		}
	}
}
