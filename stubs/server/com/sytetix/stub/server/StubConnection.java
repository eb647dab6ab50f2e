/*
 * One client's VAP connection to the stub server (see StubServer): it answers each request from
 * the server's state, keeps the client's directory subscriptions and prints what it receives.
 */
package com.sytetix.stub.server;

import com.sytetix.protocol.vap.datamodel.CallHistoryEntry;
import com.sytetix.protocol.vap.datamodel.Contact;
import com.sytetix.protocol.vap.datamodel.DirectoryObject;
import com.sytetix.protocol.vap.datamodel.DirectoryObjectId;
import com.sytetix.protocol.vap.datamodel.Pref;
import com.sytetix.protocol.vap.datamodel.ServerErrorCodes;
import com.sytetix.protocol.vap.datamodel.User;
import com.sytetix.protocol.vap.message.Ack;
import com.sytetix.protocol.vap.message.AddAssignments;
import com.sytetix.protocol.vap.message.AddContactRequest;
import com.sytetix.protocol.vap.message.Announce;
import com.sytetix.protocol.vap.message.CallHistoryRequest;
import com.sytetix.protocol.vap.message.CallHistoryResponse;
import com.sytetix.protocol.vap.message.ChatMessage;
import com.sytetix.protocol.vap.message.ChatStatus;
import com.sytetix.protocol.vap.message.ClientUpdate;
import com.sytetix.protocol.vap.message.Confirm;
import com.sytetix.protocol.vap.message.ContinueRequest;
import com.sytetix.protocol.vap.message.DirectoryCancel;
import com.sytetix.protocol.vap.message.DirectoryDisplay;
import com.sytetix.protocol.vap.message.DirectoryRequest;
import com.sytetix.protocol.vap.message.DirectoryResponse;
import com.sytetix.protocol.vap.message.DirectoryUnsubscribe;
import com.sytetix.protocol.vap.message.ErrorMessage;
import com.sytetix.protocol.vap.message.LoginRequest;
import com.sytetix.protocol.vap.message.LoginResponse;
import com.sytetix.protocol.vap.message.LogoutRequest;
import com.sytetix.protocol.vap.message.OptionRequest;
import com.sytetix.protocol.vap.message.OptionResponse;
import com.sytetix.protocol.vap.message.PrefRequest;
import com.sytetix.protocol.vap.message.PrefResponse;
import com.sytetix.protocol.vap.message.PrefUpdate;
import com.sytetix.protocol.vap.message.ProfileUpdate;
import com.sytetix.protocol.vap.message.RemoveAssignments;
import com.sytetix.protocol.vap.message.SearchRequest;
import com.sytetix.protocol.vap.message.SearchResponse;
import com.sytetix.protocol.vap.message.VapMessage;
import com.sytetix.protocol.vap.message.WctpHistoryRequest;
import com.sytetix.protocol.vap.message.WctpHistoryResponse;
import com.sytetix.protocol.vap.message.WctpReply;
import com.sytetix.protocol.vap.message.WctpRequest;
import com.sytetix.protocol.vap.message.WctpStatus;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

class StubConnection implements Runnable
{
	/** Search results come in pages of this many. */
	final static int SEARCH_PAGE = 3;

	private final StubServer server;
	private final Socket socket;
	private final Writer out;
	/** The logged-in account, null before login and after logout. */
	volatile StubServer.Account account;
	private String sessionToken;
	/** The directory objects this client subscribed to. */
	private final Set<DirectoryObjectId> subscriptions = Collections.synchronizedSet(new HashSet<DirectoryObjectId>());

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
		StubServer.send(out, "", server.json.getJsonStringFromClass(m));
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

	boolean isSubscribed(List<DirectoryObjectId> objIds)
	{
		for (DirectoryObjectId id : objIds)
		{
			if (subscriptions.contains(id)) return true;
		}
		return false;
	}

	/** The server ends this client's subscriptions. */
	void cancelSubscriptions()
	{
		List<DirectoryObjectId> ids;
		synchronized (subscriptions)
		{
			ids = new ArrayList<DirectoryObjectId>(subscriptions);
			subscriptions.clear();
		}
		if (!ids.isEmpty()) send(new DirectoryCancel(ids));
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
			server.presenceChanged(account.user, ((ProfileUpdate)m).getPresence());
			reply(m, new Ack());
		}
		else if (m instanceof DirectoryRequest)
		{
			directoryRequest((DirectoryRequest)m);
		}
		else if (m instanceof DirectoryUnsubscribe)
		{
			List<DirectoryObjectId> ids = ((DirectoryUnsubscribe)m).getObjIds();
			if (ids != null) subscriptions.removeAll(ids);
			reply(m, new Ack());
		}
		else if (m instanceof SearchRequest)
		{
			SearchRequest search = (SearchRequest)m;
			List<DirectoryObject> found = server.directory.search(search.getQuery());
			int from = Math.min(Math.max(search.getOffset(), 0), found.size());
			int to = Math.min(from + SEARCH_PAGE, found.size());
			reply(m, new SearchResponse(search.getQuery(), from, new ArrayList<DirectoryObject>(found.subList(from, to)), to < found.size()));
		}
		else if (m instanceof OptionRequest)
		{
			options((OptionRequest)m);
		}
		else if (m instanceof AddContactRequest)
		{
			Contact contact = ((AddContactRequest)m).getContact();
			if (contact == null || contact.getPhoneNum() == null)
			{
				error(m, ServerErrorCodes.BAD_REQUEST, "No contact number");
				return;
			}
			// one contact a number: a contact for a number already kept replaces it
			server.contacts(account).removeIf(c -> contact.getPhoneNum().equals(c.getPhoneNum()));
			server.contacts(account).add(contact);
			reply(m, new Ack());
		}
		else if (m instanceof AddAssignments || m instanceof RemoveAssignments)
		{
			boolean add = m instanceof AddAssignments;
			DirectoryObjectId patient = add ? ((AddAssignments)m).getObjId() : ((RemoveAssignments)m).getObjId();
			if (patient == null || !server.directory.assign(patient, account.user.getObjId(), add))
			{
				error(m, ServerErrorCodes.UNKNOWN_OBJECT, "No such patient");
				return;
			}
			reply(m, new Ack());
		}
		else if (m instanceof CallHistoryRequest)
		{
			reply(m, new CallHistoryResponse(callHistory((CallHistoryRequest)m)));
		}
		else if (m instanceof DirectoryDisplay)
		{
			DirectoryObjectId id = ((DirectoryDisplay)m).getObjId();
			if (id == null || server.directory.get(id) == null)
			{
				error(m, ServerErrorCodes.UNKNOWN_OBJECT, "No such object");
				return;
			}
			StubServer.print("AUDIT " + account.user.getUsername() + " viewed " + id);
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
			Pref kept = server.userPrefs.get(account);
			if (kept != null)
			{
				// a field left null is not set: the server keeps the one it has
				pref = new Pref(pref.getInCallNotificationVibrate() != null ? pref.getInCallNotificationVibrate() : kept.getInCallNotificationVibrate(),
						pref.getInCallNotificationVolume() != null ? pref.getInCallNotificationVolume() : kept.getInCallNotificationVolume());
			}
			server.userPrefs.put(account, pref);
			reply(m, new Ack());
		}
		else if (m instanceof WctpStatus || m instanceof WctpReply)
		{
			alarmAnswer(m);
		}
		else if (m instanceof ChatMessage)
		{
			ChatMessage chat = (ChatMessage)m;
			if (chat.getTo() == null || chat.getTo().isEmpty() || chat.getText() == null)
			{
				error(m, ServerErrorCodes.BAD_REQUEST, "No recipient or text");
				return;
			}
			// a role or a room goes to its people, but for the sender
			List<String> people = server.directory.recipients(chat.getTo());
			people.remove(account.user.getUserId());
			int got = server.relayChat(account, people, chat.getSubject(), chat.getText());
			List<String> names = new ArrayList<String>();
			for (String id : people)
			{
				StubServer.Account to = server.accountOf(id);
				names.add(to != null ? to.user.getUsername().toString() : id);
			}
			StubServer.print("CHAT " + account.user.getUsername() + " to " + String.join(",", names) + ": " + chat.getText());
			reply(m, new ChatStatus(got > 0 ? ChatStatus.Status.DELIVERED : ChatStatus.Status.SENT));
		}
		else if (m instanceof WctpHistoryRequest)
		{
			reply(m, alarmHistory());
		}
		else
		{
			error(m, ServerErrorCodes.BAD_REQUEST, "Not supported: " + m.getClass().getSimpleName());
		}
	}

	/**
	 * Adds or removes the favorite the request names (a user; anything else is an error), then
	 * answers with the favorites and the contacts.
	 */
	private void options(OptionRequest m)
	{
		List<DirectoryObjectId> favorites = server.favorites(account);
		if (m.getAddFavorite() != null)
		{
			if (!(server.directory.get(m.getAddFavorite()) instanceof User))
			{
				error(m, ServerErrorCodes.UNKNOWN_OBJECT, "No such user");
				return;
			}
			if (!favorites.contains(m.getAddFavorite())) favorites.add(m.getAddFavorite());
		}
		if (m.getRemoveFavorite() != null) favorites.remove(m.getRemoveFavorite());
		List<User> users = new ArrayList<User>();
		for (DirectoryObjectId id : favorites) users.add((User)server.directory.get(id));
		reply(m, new OptionResponse(users, new ArrayList<Contact>(server.contacts(account))));
	}

	/** A read receipt or a reply for one of the user's alarms; an unknown alarm is an error. */
	private void alarmAnswer(VapMessage m)
	{
		String id = m instanceof WctpStatus ? ((WctpStatus)m).getMessageId() : ((WctpReply)m).getMessageId();
		StubServer.Alarm alarm = server.alarms(account).get(id);
		if (alarm == null)
		{
			error(m, ServerErrorCodes.UNKNOWN_OBJECT, "No such alarm: " + id);
			return;
		}
		synchronized (alarm)
		{
			if (m instanceof WctpStatus)
			{
				alarm.read |= ((WctpStatus)m).getStatus() == WctpStatus.Status.READ;
			}
			else
			{
				alarm.reply = ((WctpReply)m).getReply();
			}
		}
		StubServer.print("ALARM " + account.user.getUsername() + " " + (m instanceof WctpStatus ? "read " + id : "replied '" + alarm.reply + "' to " + id));
		reply(m, new Ack());
	}

	/** The user's alarms, and a status for each one read (READ) or answered (REPLIED). */
	private WctpHistoryResponse alarmHistory()
	{
		List<WctpRequest> requests = new ArrayList<WctpRequest>();
		List<WctpStatus> statuses = new ArrayList<WctpStatus>();
		Map<String, StubServer.Alarm> alarms = server.alarms(account);
		synchronized (alarms)
		{
			for (StubServer.Alarm alarm : alarms.values())
			{
				requests.add(alarm.request);
				if (alarm.reply != null || alarm.read)
				{
					statuses.add(new WctpStatus(alarm.request.getMessageId(), alarm.reply != null ? WctpStatus.Status.REPLIED : WctpStatus.Status.READ));
				}
			}
		}
		return new WctpHistoryResponse(requests, statuses);
	}

	/**
	 * Answers with each object asked for, by id or by extension, with its children, and subscribes
	 * to them; an unknown object is an error, a request for none gets an empty answer.
	 */
	private void directoryRequest(DirectoryRequest m)
	{
		List<DirectoryObject> objects = new ArrayList<DirectoryObject>();
		if (m.getExtension() != null)
		{
			User user = server.directory.byExtension(m.getExtension());
			if (user != null) objects.add(user);
		}
		if (m.getObjIds() != null)
		{
			for (DirectoryObjectId id : m.getObjIds())
			{
				DirectoryObject o = server.directory.get(id);
				if (o != null) objects.add(o);
			}
		}
		if (objects.isEmpty() && (m.getExtension() != null || !m.getObjIds().isEmpty()))
		{
			error(m, ServerErrorCodes.UNKNOWN_OBJECT, "No such object");
			return;
		}
		List<DirectoryObject> nodes = new ArrayList<DirectoryObject>();
		for (DirectoryObject o : objects)
		{
			nodes.add(server.directory.withChildren(o, m.getChildTypes()));
			subscriptions.add(o.getObjId());
		}
		reply(m, new DirectoryResponse(nodes));
	}

	/**
	 * Deletes the entries asked for and marks the call read with all older ones, then returns the
	 * page asked for.
	 */
	private List<CallHistoryEntry> callHistory(CallHistoryRequest m)
	{
		synchronized (account)
		{
			List<CallHistoryEntry> calls = account.calls;
			if (m.getClearEntryIds() != null)
			{
				for (Iterator<CallHistoryEntry> i = calls.iterator(); i.hasNext(); )
				{
					if (m.getClearEntryIds().contains(i.next().getEntryId())) i.remove();
				}
			}
			boolean read = false;
			for (int i = 0; i < calls.size() && m.getReadCallUuid() != null; i++)
			{
				CallHistoryEntry e = calls.get(i);
				read |= m.getReadCallUuid().equals(e.getCallUuid());
				if (read && !e.isRead())
				{
					calls.set(i, new CallHistoryEntry(e.getEntryId(), e.getCallUuid(), e.getCallType(), e.getStarted(), e.getFinished(),
							true, e.getUser(), e.getRole(), e.getNumber(), e.getDisplayName()));
				}
			}
			int from = Math.min(Math.max(m.getOffset(), 0), calls.size());
			return new ArrayList<CallHistoryEntry>(calls.subList(from, Math.min(from + Math.max(m.getCount(), 0), calls.size())));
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
