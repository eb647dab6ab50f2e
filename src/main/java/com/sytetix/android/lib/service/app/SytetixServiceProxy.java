package com.sytetix.android.lib.service.app;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;

import com.sytetix.android.lib.service.server.SytetixService;
import com.sytetix.android.lib.storage.voice.CallInfo;
import com.sytetix.android.lib.storage.voice.CallStorage;
import com.sytetix.protocol.vap.datamodel.AppInfo;
import com.sytetix.protocol.vap.datamodel.Contact;
import com.sytetix.protocol.vap.datamodel.DirectoryObjectId;
import com.sytetix.protocol.vap.datamodel.Pref;
import com.sytetix.protocol.vap.datamodel.Presence;
import com.sytetix.protocol.vap.datamodel.SytetixCaseInsensitiveString;
import com.sytetix.protocol.vap.message.AddAssignments;
import com.sytetix.protocol.vap.message.AddContactRequest;
import com.sytetix.protocol.vap.message.CallHistoryRequest;
import com.sytetix.protocol.vap.message.ChatMessage;
import com.sytetix.protocol.vap.message.DirectoryDisplay;
import com.sytetix.protocol.vap.message.DirectoryRequest;
import com.sytetix.protocol.vap.message.DirectoryUnsubscribe;
import com.sytetix.protocol.vap.message.LoginRequest;
import com.sytetix.protocol.vap.message.LogoutRequest;
import com.sytetix.protocol.vap.message.OptionRequest;
import com.sytetix.protocol.vap.message.PrefRequest;
import com.sytetix.protocol.vap.message.PrefUpdate;
import com.sytetix.protocol.vap.message.ProfileUpdate;
import com.sytetix.protocol.vap.message.RemoveAssignments;
import com.sytetix.protocol.vap.message.SearchRequest;
import com.sytetix.protocol.vap.message.VapMessage;
import com.sytetix.protocol.vap.message.WctpHistoryRequest;
import com.sytetix.protocol.vap.message.WctpReply;
import com.sytetix.protocol.vap.message.WctpStatus;
import com.sytetix.sip.DTMF;
import com.sytetix.sip.SIPCallId;
import com.sytetix.sip.SytetixSIPClient;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.logging.Logger;

/**
 * The app's one way to the service: it binds to {@link SytetixService}, hands it the app's
 * handler for the messages that come back, and forwards the app's requests: to the server, and
 * the voice requests to the service's SIP client, whose answers come back as 401.
 */
public class SytetixServiceProxy
{
	private static Logger log = Logger.getLogger(SytetixServiceProxy.class.getName());

	/** Subscribed nodes are updated at most this often. */
	private final static String SUBSCRIPTION_INTERVAL = "1s";

	private final Context context;
	private final Handler appHandler;
	private SytetixService service;

	private final ServiceConnection connection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder)
		{
			if (!(binder instanceof SytetixService.LocalBinder)) return;
			log.info("Connected to the Sytetix service");
			service = ((SytetixService.LocalBinder)binder).getService();
			service.setAppHandler(appHandler);
		}

		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			log.info("Disconnected from the Sytetix service");
			service = null;
		}
	};

	public SytetixServiceProxy(Context context, Handler appHandler)
	{
		this.context = context.getApplicationContext();
		this.appHandler = appHandler;
	}

	public void bind()
	{
		context.bindService(new Intent(context, SytetixService.class), connection, Context.BIND_AUTO_CREATE);
	}

	public boolean isConnectedToService()
	{
		return service != null;
	}

	/** Connects the service to the configured server, once the configuration is there. */
	public void connectToServer()
	{
		if (service != null) service.connectToServer();
	}

	public void logIn(SytetixCaseInsensitiveString username, String password, AppInfo appInfo) throws IOException
	{
		send(new LoginRequest(username, password, null, appInfo));
	}

	public void logInWithSessionToken(SytetixCaseInsensitiveString username, String sessionToken, AppInfo appInfo) throws IOException
	{
		send(new LoginRequest(username, null, sessionToken, appInfo));
	}

	public void logOut() throws IOException
	{
		send(new LogoutRequest());
	}

	/** Asks for the directory nodes with their children of the given types, subscribed. */
	public void requestDirectoryNodes(List<DirectoryObjectId> objIds, Set<String> childTypes)
	{
		forward(new DirectoryRequest(new ArrayList<DirectoryObjectId>(objIds), childTypes, null, false, SUBSCRIPTION_INTERVAL));
	}

	/** Asks for the user with the extension, subscribed. */
	public void requestDirectoryNodeByExtension(String extension)
	{
		forward(new DirectoryRequest(null, null, extension, false, SUBSCRIPTION_INTERVAL));
	}

	public void unsubscribeDirectoryNodes(List<DirectoryObjectId> objIds)
	{
		forward(new DirectoryUnsubscribe(new ArrayList<DirectoryObjectId>(objIds)));
	}

	/** Searches the directory; offset 0 for the first page, the count so far for more. */
	public void searchDirectory(String query, int offset)
	{
		forward(new SearchRequest(query, offset));
	}

	public void addContact(Contact contact)
	{
		forward(new AddContactRequest(contact));
	}

	/** Asks for the user's favorites and personal contacts; answered as 614. */
	public void requestOptions()
	{
		forward(new OptionRequest());
	}

	/** Makes the user with the id a favorite; answered as 614 with the favorites. */
	public void addFavorite(DirectoryObjectId userId)
	{
		forward(new OptionRequest(userId, null));
	}

	public void removeFavorite(DirectoryObjectId userId)
	{
		forward(new OptionRequest(null, userId));
	}

	/** Sends the chat: 201 once sent, then 202 with the server's status. */
	public void sendChat(ChatMessage chat)
	{
		forward(chat);
	}

	/** Puts the user in the patient's care team. */
	public void addPatientAssignment(DirectoryObjectId patientId)
	{
		forward(new AddAssignments(patientId));
	}

	public void removePatientAssignment(DirectoryObjectId patientId)
	{
		forward(new RemoveAssignments(patientId));
	}

	/** Tells the server that the user looked at the object (a patient's data, say). */
	public void auditDirectoryDisplay(DirectoryObjectId objId)
	{
		forward(new DirectoryDisplay(objId));
	}

	/** Sets the user's presence; acknowledged as 601. */
	public void updatePresence(Presence presence)
	{
		forward(new ProfileUpdate(presence));
	}

	public void requestPreferences()
	{
		forward(new PrefRequest());
	}

	public void updatePreferences(Pref pref)
	{
		forward(new PrefUpdate(pref));
	}

	/** Asks for count call history entries from the offset, newest first. */
	public void voiceRequestCallHistory(int count, int offset)
	{
		forward(new CallHistoryRequest(count, offset));
	}

	/** Asks for the newest count entries, or for the next ones after those stored. */
	public void voiceRequestCallHistory(int count, boolean newest)
	{
		voiceRequestCallHistory(count, newest ? 0 : CallStorage.getInstance().getCallNb());
	}

	/** Deletes the call history entries; entries the server never numbered (-1) are left out. */
	public void voiceRequestClearCallHistory(List<Integer> entryIds)
	{
		List<Integer> ids = new ArrayList<Integer>();
		for (Integer id : entryIds)
		{
			if (id != null && id != CallInfo.LOCAL_ENTRY_ID) ids.add(id);
		}
		forward(new CallHistoryRequest(ids, null));
	}

	/** The user saw the call history up to this call. */
	public void sendCallHistoryReadReceipt(String callUuid)
	{
		forward(new CallHistoryRequest(null, callUuid));
	}

	/** Asks for the user's alarms and their statuses; answered as 302. */
	public void requestWctpHistory()
	{
		forward(new WctpHistoryRequest());
	}

	/** Tells the server what happened to an alarm (the read receipt); acknowledged as 301. */
	public void sendWctpStatus(WctpStatus status)
	{
		forward(status);
	}

	/** Sends the user's reply to an alarm; acknowledged as 304. */
	public void sendWctpReply(WctpReply reply)
	{
		forward(reply);
	}

	/** Places a call to the number (an extension or a phone number); answered as 401. */
	public void voiceMakeOutgoingCall(String number, String displayName)
	{
		SytetixSIPClient sip = sip("call to " + number);
		if (sip == null) return;
		log.info("Calling " + displayName + " at " + number);
		sip.makeCall(number);
	}

	/** Answers the announced incoming call with the uuid; answered as 401. */
	public void voiceAnswerIncomingCall(String number, String uuid, String displayName)
	{
		SytetixSIPClient sip = sip("answer of " + uuid);
		if (sip == null) return;
		log.info("Answering " + displayName + " (" + number + "), call " + uuid);
		sip.answerCall(uuid);
	}

	/** Declines the announced incoming call with the uuid. */
	public void voiceRejectCall(String callerUuid)
	{
		SytetixSIPClient sip = sip("reject of " + callerUuid);
		if (sip != null) sip.rejectCall(callerUuid);
	}

	public void voiceHangCall(SIPCallId callId)
	{
		SytetixSIPClient sip = sip("hang-up");
		if (sip != null) sip.hangUp(callId);
	}

	public void voiceSetCallOnHold(SIPCallId callId)
	{
		SytetixSIPClient sip = sip("hold");
		if (sip != null) sip.hold(callId);
	}

	public void voiceResumeCall(SIPCallId callId)
	{
		SytetixSIPClient sip = sip("resume");
		if (sip != null) sip.resume(callId);
	}

	public void voiceSendDTMF(SIPCallId callId, DTMF tone)
	{
		SytetixSIPClient sip = sip("DTMF");
		if (sip != null) sip.sendDtmf(callId, tone);
	}

	/** Keys in the extension, digit by digit, once the caller has waited out the pauses. */
	public void voiceDialPhoneExtension(SIPCallId callId, String extension)
	{
		SytetixSIPClient sip = sip("dialling of " + extension);
		if (sip == null || extension == null) return;
		for (char c : extension.toCharArray())
		{
			DTMF tone = DTMF.fromDigit(c);
			if (tone != null) sip.sendDtmf(callId, tone);
			else log.warning("Not a key: '" + c + "' in extension " + extension);
		}
	}

	/** Asks for 401 stream down and stream up reports of the call. */
	public void voiceEnableStreamStatusUpdates(SIPCallId callId)
	{
		SytetixSIPClient sip = sip("stream status updates");
		if (sip != null) sip.enableStreamStatusUpdates(callId);
	}

	/** Asks for the call's statistics, answered as 401 VR_CALL_STATS. */
	public void voiceRequestCallStats(SIPCallId callId)
	{
		SytetixSIPClient sip = sip("call statistics");
		if (sip != null) sip.requestCallStats(callId);
	}

	/** Readies the audio for a call about to be answered. */
	public void voicePrepareCallResources()
	{
		SytetixSIPClient sip = sip("preparing call resources");
		if (sip != null) sip.prepareCallResources();
	}

	public void releasePreparedCallResources()
	{
		SytetixSIPClient sip = sip("releasing call resources");
		if (sip != null) sip.releaseCallResources();
	}

	/** The user's extension or name changed: calls from now on show these. */
	public void voiceReplaceFromField(String extension, String displayName)
	{
		SytetixSIPClient sip = sip("From field");
		if (sip != null) sip.replaceFromField(extension, displayName);
	}

	/** Hands the call's far end to the number; answered as 401 transferred or transfer error. */
	public void voiceBlindTransfer(SIPCallId callId, String number)
	{
		SytetixSIPClient sip = sip("transfer to " + number);
		if (sip != null) sip.blindTransfer(callId, number);
	}

	/**
	 * Connects the far end of the transferred call with the far end of the target call (the call
	 * to the transfer target); answered as 401 transferred for both, or transfer error.
	 */
	public void voiceAttendedTransfer(SIPCallId transferredCallId, SIPCallId targetCallId)
	{
		SytetixSIPClient sip = sip("attended transfer");
		if (sip != null) sip.attendedTransfer(transferredCallId, targetCallId);
	}

	/** The bound service's SIP client, or null, logged, while the service is not bound. */
	private SytetixSIPClient sip(String what)
	{
		SytetixService s = service;
		if (s == null)
		{
			log.warning("Not connected to the Sytetix service: " + what + " not done");
			return null;
		}
		return s.getSipClient();
	}

	private void send(VapMessage m) throws IOException
	{
		SytetixService s = service;
		if (s == null) throw new IOException("Not connected to the Sytetix service");
		s.send(m);
	}

	/** Sends the message, or logs that it can't while the service is not bound. */
	private void forward(VapMessage m)
	{
		try
		{
			send(m);
		}
		catch (IOException e)
		{
			log.warning("Not sent: " + m.getClass().getSimpleName() + ": " + e.getMessage());
		}
	}
}
