/*
 * Connects the protocol client's session, directory, chat, alarm and call managers to the app. The
 * constructor registers one listener object per message flow. Each listener turns server replies,
 * incoming notifications, errors and delivery failures into numbered messages that it queues
 * through the app communicator. Request listeners inherit a default that reports errors as an
 * ErrorReport under code 100 and delivery failures under code 12, while receive-only listeners
 * inherit a subclass that rejects send callbacks. A few listeners keep state from the send
 * callback until the matching reply arrives.
 */
package com.sytetix.android.lib.service.server;

import com.sytetix.android.lib.service.SytetixSharedPreferences;
import com.sytetix.android.lib.service.app.SytetixAppCommunicator;
import com.sytetix.android.lib.system.ErrorReport;
import com.sytetix.android.util.ErrorUtil;
import com.sytetix.protocol.client.AlarmManager;
import com.sytetix.protocol.client.CallManager;
import com.sytetix.protocol.client.ChatManager;
import com.sytetix.protocol.client.DirectoryManager;
import com.sytetix.protocol.client.SessionManager;
import com.sytetix.protocol.client.SytetixClient;
import com.sytetix.protocol.util.ExceptionUtil;
import com.sytetix.protocol.util.StringUtil;
import com.sytetix.protocol.vap.VapMessageListener;
import com.sytetix.protocol.vap.datamodel.Contact;
import com.sytetix.protocol.vap.datamodel.ServerErrorCodes;
import com.sytetix.protocol.vap.datamodel.User;
import com.sytetix.protocol.vap.message.Ack;
import com.sytetix.protocol.vap.message.AddAssignments;
import com.sytetix.protocol.vap.message.AddContactRequest;
import com.sytetix.protocol.vap.message.Announce;
import com.sytetix.protocol.vap.message.BumpNotification;
import com.sytetix.protocol.vap.message.CallCancelNotification;
import com.sytetix.protocol.vap.message.CallHistoryRequest;
import com.sytetix.protocol.vap.message.CallHistoryResponse;
import com.sytetix.protocol.vap.message.CallNotification;
import com.sytetix.protocol.vap.message.ChatHistoryRequest;
import com.sytetix.protocol.vap.message.ChatHistoryResponse;
import com.sytetix.protocol.vap.message.ChatMessage;
import com.sytetix.protocol.vap.message.ChatStatus;
import com.sytetix.protocol.vap.message.ClientUpdate;
import com.sytetix.protocol.vap.message.Confirm;
import com.sytetix.protocol.vap.message.ContinueRequest;
import com.sytetix.protocol.vap.message.ConversationInfoRequest;
import com.sytetix.protocol.vap.message.ConversationInfoResponse;
import com.sytetix.protocol.vap.message.ConversationMuteRequest;
import com.sytetix.protocol.vap.message.DirectoryCancel;
import com.sytetix.protocol.vap.message.DirectoryDisplay;
import com.sytetix.protocol.vap.message.DirectoryRemove;
import com.sytetix.protocol.vap.message.DirectoryRequest;
import com.sytetix.protocol.vap.message.DirectoryResponse;
import com.sytetix.protocol.vap.message.DirectoryUnsubscribe;
import com.sytetix.protocol.vap.message.DirectoryUpdate;
import com.sytetix.protocol.vap.message.ErrorMessage;
import com.sytetix.protocol.vap.message.ForcedDisconnect;
import com.sytetix.protocol.vap.message.LoginRequest;
import com.sytetix.protocol.vap.message.LoginResponse;
import com.sytetix.protocol.vap.message.LogoutRequest;
import com.sytetix.protocol.vap.message.NullMessage;
import com.sytetix.protocol.vap.message.OptionRequest;
import com.sytetix.protocol.vap.message.OptionResponse;
import com.sytetix.protocol.vap.message.PrefRequest;
import com.sytetix.protocol.vap.message.PrefResponse;
import com.sytetix.protocol.vap.message.PrefUpdate;
import com.sytetix.protocol.vap.message.ProfileUpdate;
import com.sytetix.protocol.vap.message.ReadReceipt;
import com.sytetix.protocol.vap.message.RemoveAssignments;
import com.sytetix.protocol.vap.message.SearchRequest;
import com.sytetix.protocol.vap.message.SearchResponse;
import com.sytetix.protocol.vap.message.ShiftOptionRequest;
import com.sytetix.protocol.vap.message.ShiftOptions;
import com.sytetix.protocol.vap.message.ShiftSelection;
import com.sytetix.protocol.vap.message.UserActivityUpdate;
import com.sytetix.protocol.vap.message.VapMessage;
import com.sytetix.protocol.vap.message.VerificationRequest;
import com.sytetix.protocol.vap.message.WctpHistoryRequest;
import com.sytetix.protocol.vap.message.WctpHistoryResponse;
import com.sytetix.protocol.vap.message.WctpReply;
import com.sytetix.protocol.vap.message.WctpRequest;
import com.sytetix.protocol.vap.message.WctpStatus;
import com.sytetix.sip.SytetixSIPClient;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Logger;

/**
 * Holds no state of its own beyond the two collaborators below; all behaviour lives in the inner
 * listener classes, which read these fields when the managers call them back.
 */
public class SytetixServiceVapMessageListener {

	private static Logger log= Logger.getLogger(SytetixServiceVapMessageListener.class.getName());

	/**
	 * Read only by LoginListener, which replaces the SIP account after a verified login.
	 */
	private SytetixSIPClient sipClient;
	/**
	 * Supplies the app context for building error text and the queue that every sendToApp call
	 * feeds.
	 */
	private SytetixAppCommunicator appCommunicator;
	/**
	 * Both fields are assigned before any listener is registered, so a callback that fires later
	 * always finds them set.
	 */
	public SytetixServiceVapMessageListener(SytetixClient client, SytetixSIPClient sipClient, SytetixAppCommunicator appCommunicator)
	{
		this.sipClient= sipClient;
		this.appCommunicator= appCommunicator;

		SessionManager sm= client.getSessionManager();
		sm.registerLoginListener(new LoginListener());
		sm.registerLogoutListener(new LogoutListener());
		sm.registerForcedDisconnectListener(new ForcedDisconnectListener());
		sm.registerVerificationListener(new VerificationListener());
		sm.registerContinueListener(new ContinueListener());
		sm.registerAnnounceListener(new AnnounceListener());
		sm.registerClientUpdateListener(new ClientUpdateListener());

		DirectoryManager dm= client.getDirectoryManager();
		dm.registerContactRequestListener(new SentInviteListener());
		dm.registerOptionListener(new OptionListener());
		dm.registerDirectoryResponseListener(new DirectoryResponseListener());
		dm.registerDirectoryUpdateListener(new DirectoryUpdateListener());
		dm.registerDirectoryRemoveListener(new DirectoryRemoveListener());
		dm.registerDirectoryUnsubscribeListener(new DirectoryUnsubscribeListener());
		dm.registerProfileUpdateListener(new ProfileUpdateListener());
		dm.registerDirectoryCancelListener(new DirectoryCancelListener());
		dm.registerShiftOptionListener(new ShiftOptionListener());
		dm.registerShiftSelectionListener(new ShiftSelectionListener());
		dm.registerPreferenceRequestListener(new PreferenceRequestListener());
		dm.registerBumpNotificationListener(new BumpNotificationListener());
		dm.registerPreferenceUpdateListener(new PreferenceUpdateListener());
		dm.registerSearchListener(new SearchRequestListener());
		dm.registerAddAssignmentsListener(new AddAssignmentsListener());
		dm.registerRemoveAssignmentsListener(new RemoveAssignmentsListener());
		dm.registerDirectoryDisplayHandler(new DirectoryDisplayListener());


		ChatManager cm= client.getChatManager();
		cm.registerChatReceiveListener(new ChatReceiveListener());
		cm.registerChatStatusListener(new ChatStatusListener());
		cm.registerChatStatusUpdateListener(new ChatStatusUpdateListener());
		cm.registerReceivingUserActivityUpdateListener(new ReceivingUserActivityUpdateListener()); // The DefaultSytetixServiceListener inside just forwards incoming updates
		cm.registerSendingUserActivityUpdateListener(new SendingUserActivityUpdateListener()); // The DefaultSytetixServiceListener inside handles all errors recieved for the activity update request
		cm.registerChatHistoryListener(new ChatHistoryListener());
		cm.registerConversationInfoListener(new ConversationInfoListener());
		cm.registerConversationMuteListener(new ConversationMuteListener());
		cm.registerSendingReadReceiptListener(new SendingReadReceiptListener()); // The DefaultSytetixServiceListener inside handles all errors recieved for the read receipt

		AlarmManager amgr= client.getAlarmManager();
		amgr.registerReceivingWctpRequestListener(new WctpRequestListener());
		amgr.registerReceivingWctpStatusListener(new WctpStatusListener());
		amgr.registerWctpHistoryListener(new WctpHistoryRequestListener());
		amgr.registerReceivingWctpReplyListener(new WctpReplyListener()); //handle any ACKs or errors
	
		amgr.registerReceivingSendWctpStatusListener(new WctpStatusSendListener());  //handle any ACKs or errors

		CallManager cmgr= client.getCallManager();
		cmgr.registerCallNotificationListener(new VltCallListener());
		cmgr.registerCallCancelNotificationListener(new VltCallCancelListener());
		cmgr.registerCallHistoryListener(new VltCallHistoryListener());
	}

	/**
	 * Generic listener where S is the request type this side sends and R is the reply type it
	 * receives. Subclasses override only what they forward. If a subclass does not override
	 * receivedVapMessage, replies are only logged and the app never sees them.
	 */
	private class DefaultSytetixServiceListener<S extends VapMessage, R extends VapMessage> implements
		VapMessageListener<S, R>
	{

		@Override
		public void receivedVapMessage(R m) 
		{
			log.info("Received message: "+m.getMsgKey());
		}

		@Override
		public void receivedVapError(ErrorMessage m, S original)
		{
			// The error code is turned into a report using the app context, so the text in the
			// report comes from ErrorUtil rather than from the server message.
			ErrorReport err = ErrorUtil.getErrorReport(appCommunicator.getAppContext(),
					m.getErrorCode());
			log.info("VAP ERROR CODE '"+m.getErrorCode()+"' (" + err.getErrorMessage() + ") in response to "+original);

			// The original is null when the error cannot be matched to a sent request; the report
			// then carries neither an original key nor extra info.
			if (original!=null)
			{
				err.setOriginalMessageKey(original.getMsgKey());
			}
			// For a directory request the extra info is a fresh ArrayList copied from its object
			// ids, not the request itself, so the app receives only the ids the failed request
			// asked about.
			if(original instanceof DirectoryRequest){
				err.setExtraInfo(new ArrayList<>(((DirectoryRequest)original).getObjIds()));
			}else if(original!=null)
				err.setExtraInfo(original);
			// Every error routed through this default reaches the app under code 100, whatever the
			// request type.
			sendToApp(100, err);
		}

		@Override
		public void sentVapMessage(S m)
		{
		}

		/**
		 * A message that could not be sent is handed back to the app as-is under code 12, so the
		 * app has the exact payload that failed.
		 */
		@Override
		public void couldNotDeliverVapMessage(S m)
		{
			log.info("Failed to deliver message: "+m.getMsgKey());
			sendToApp(12,m);
		}

		/**
		 * Single funnel to the app; every listener below reaches the app only through this method.
		 */
		protected void sendToApp(int code,Object message)
		{
			appCommunicator.enqueueMessageToApp(code, message);			
		}
	}

	/**
	 * Fixes the sent type to NullMessage for flows that only receive. The two send callbacks are
	 * final, so a notification listener cannot accidentally treat a send as normal; either one
	 * reaching here is reported through ExceptionUtil.generate.
	 */
	private class DefaultSytetixServiceIncomingListener<R extends VapMessage> 
		extends DefaultSytetixServiceListener<NullMessage, R>
	{
		@Override
		public final void sentVapMessage(NullMessage s)
		{
			ExceptionUtil.generate("Delivery attempted in a receive only listener");
		}

		@Override
		public final void couldNotDeliverVapMessage(NullMessage s)
		{
			ExceptionUtil.generate("Delivery attempted in a receive only listener");
		}
	}

	//TODO: all these methods are VAP requests in which we send data
	//response is vap error or received vap message
	private class VltCallHistoryListener extends DefaultSytetixServiceListener<CallHistoryRequest, CallHistoryResponse>
	{
		// The keys of the page requests sent: only a page's reply tells whether more calls wait,
		// not the reply to a delete or a read receipt.
		private final Set<String> pageKeys = ConcurrentHashMap.newKeySet();

		@Override
		public void sentVapMessage(CallHistoryRequest m)
		{
			// Only requests with a positive count are recorded as page requests. A count of zero
			// or less is not recorded, and its reply will be flagged as not a page.
			if (m.getCount() > 0) pageKeys.add(m.getMsgKey());
		}

		@Override
		public void receivedVapMessage(CallHistoryResponse m) 
		{
			// Set.remove returns true only for a recorded key and removes it at the same time, so
			// the set does not grow. For example, a request with key k and count 20 marks its
			// reply as a page, and a second reply with key k gets false.
			m.setPage(pageKeys.remove(m.getMsgKey()));
			// The flagged response is forwarded whether or not it was a page; the app reads the
			// flag to decide on paging.
			super.sendToApp(405, m);

		}
	}

	private class VltCallCancelListener extends DefaultSytetixServiceIncomingListener<CallCancelNotification>
	{
		@Override
		public void receivedVapMessage(CallCancelNotification m) 
		{
			super.sendToApp(407, m);
		}
	}

	private class VltCallListener extends DefaultSytetixServiceIncomingListener<CallNotification>
	{
		@Override
		public void receivedVapMessage(CallNotification m) 
		{
			super.sendToApp(402, m);
		}
	}

	//TODO: all these methods are VAP requests in which we send data
	//response is vap error or received vap message
	private class WctpReplyListener extends DefaultSytetixServiceListener<WctpReply, Ack>
	{
		/**
		 * Unlike the default, this logs nothing and sets no original message key. It attaches the
		 * original reply as extra info even when it is null.
		 */
		@Override
		public void receivedVapError(ErrorMessage m, WctpReply original)
		{
			ErrorReport err = ErrorUtil.getErrorReport(appCommunicator.getAppContext(),
					m.getErrorCode());
			err.setExtraInfo(original);
			super.sendToApp(100, err);
		}

		@Override
		public void receivedVapMessage(Ack m) 
		{
			// A successful reply acknowledgement goes to the app under its own code, separate from
			// the status acknowledgement code below.
			super.sendToApp(304, m);

		}
	}

	private class WctpStatusSendListener extends DefaultSytetixServiceListener<WctpStatus, Ack>
	{
		@Override
		public void receivedVapError(ErrorMessage m, WctpStatus original)
		{
			ErrorReport err = ErrorUtil.getErrorReport(appCommunicator.getAppContext(),
					m.getErrorCode());
			err.setExtraInfo(original);
			super.sendToApp(100, err);
		}

		@Override
		public void receivedVapMessage(Ack m) 
		{
			// Uses the same code, 301, as incoming WctpStatus notifications in WctpStatusListener,
			// so acks for sent statuses and received statuses share one app handler code.
			super.sendToApp(301, m);
		}
	}

	
	private class WctpHistoryRequestListener extends DefaultSytetixServiceListener<WctpHistoryRequest, WctpHistoryResponse>
	{
		@Override
		public void receivedVapMessage(WctpHistoryResponse m) 
		{
			super.sendToApp(302, m);

		}

	}

	private class WctpStatusListener extends DefaultSytetixServiceIncomingListener<WctpStatus>
	{
		@Override
		public void receivedVapMessage(WctpStatus m) 
		{
			// Incoming status notification; it shares code 301 with the acknowledgement of a
			// status this side sent.
			super.sendToApp(301, m);
		}
	}

	private class WctpRequestListener extends DefaultSytetixServiceIncomingListener<WctpRequest>
	{
		@Override
		public void receivedVapMessage(WctpRequest m) 
		{
			super.sendToApp(300, m);
		}
	}

	private class SearchRequestListener extends DefaultSytetixServiceListener<SearchRequest, SearchResponse>
	{
		@Override
		public void receivedVapMessage(SearchResponse m) 
		{
			super.sendToApp(616, m);

		}

	}

	private class PreferenceUpdateListener extends DefaultSytetixServiceListener<PrefUpdate, Ack>
	{
		@Override
		public void receivedVapMessage(Ack m) 
		{
			super.sendToApp(702, m); 
		}
	}

	private class PreferenceRequestListener extends DefaultSytetixServiceListener<PrefRequest, PrefResponse>
	{
		@Override
		public void receivedVapMessage(PrefResponse m) 
		{
			super.sendToApp(701, m); 
		}
	}

	private class BumpNotificationListener extends DefaultSytetixServiceIncomingListener<BumpNotification>
	{
		@Override
		public void receivedVapMessage(BumpNotification m) 
		{
			super.sendToApp(612, m);
		}
	}
	/**fires when queue selection is chosen*/
	private class ShiftSelectionListener extends DefaultSytetixServiceListener<ShiftSelection, ShiftOptions>
	{
		@Override
		public void receivedVapMessage(ShiftOptions m) 
		{
			// Uses the same code, 608, as ShiftOptionListener, so the app cannot tell a selection
			// reply from an options reply by the code alone.
			super.sendToApp(608, m);
		}
	}

	/**fires when options request returns a response from server*/
	private class ShiftOptionListener extends DefaultSytetixServiceListener<ShiftOptionRequest, ShiftOptions>
	{
		@Override
		public void receivedVapMessage(ShiftOptions m) 
		{
			super.sendToApp(608, m);
		}
	}

	private class DirectoryUnsubscribeListener extends DefaultSytetixServiceListener<DirectoryUnsubscribe, Ack>
	{
		@Override
		public void receivedVapMessage(Ack m)
		{
		
			log.info("Received ack for directory unsubscribe:\n"+m.getMsgKey());
			// The acknowledgement is logged and then forwarded; no subscription state is kept
			// here.
			super.sendToApp(606,m);
		}
	}

	private class DirectoryRemoveListener extends DefaultSytetixServiceIncomingListener<DirectoryRemove>
	{
		@Override
		public void receivedVapMessage(DirectoryRemove m)
		{
			super.sendToApp(605,m);
		}
	}

	private class DirectoryUpdateListener extends DefaultSytetixServiceIncomingListener<DirectoryUpdate>
	{
		@Override
		public void receivedVapMessage(DirectoryUpdate m)
		{
			super.sendToApp(603,m);
		}
	}

	private class DirectoryResponseListener extends DefaultSytetixServiceListener<DirectoryRequest, DirectoryResponse>
	{
		/**
		 * Message keys of subscription-downgrade requests whose replies must not reach the app. A
		 * key is removed when its reply or error arrives.
		 */
		List<String> ignoreResponseList = new ArrayList<>();
		
		@Override
		public void sentVapMessage(DirectoryRequest dirRequest){
			// getUpdate is a Boolean that may be null; null counts as not an update.
			boolean isUpdate = dirRequest.getUpdate()!=null && dirRequest.getUpdate();
			boolean usingInterval = !StringUtil.isNullOrEmpty(dirRequest.getSubscriptionUpdateInterval());
			// Example: an update with interval "5m" is recorded, an update with "1s" is not, and
			// an update with an empty interval is not.
			boolean usingOneSecond = usingInterval && dirRequest.getSubscriptionUpdateInterval()
											.equals("1s");
			
			//if we are downgrading our subscription, we may have to ignore the acknowledgement
			if(isUpdate && usingInterval && !usingOneSecond){
				ignoreResponseList.add(dirRequest.getMsgKey());
			}
			super.sentVapMessage(dirRequest);
		}
		
		@Override
		public void receivedVapMessage(DirectoryResponse m)
		{
			
			// A reply whose key was recorded is dropped after its key is removed; each recorded
			// key suppresses one reply and never reaches code 604.
			if(ignoreResponseList.contains(m.getMsgKey())){
				log.info("Ignoring dir response for subscription downgrade request "+m.getMsgKey());
				ignoreResponseList.remove(m.getMsgKey());
				return;
			}
			
			super.sendToApp(604,m);
		}
		
		@Override
		public void receivedVapError(ErrorMessage m, DirectoryRequest original)
		{
			// On error the recorded key is cleared so it cannot suppress a later reply. Unlike a
			// normal reply, the error itself is still forwarded through the default handler.
			if(original==null){
				log.info("Received error message "+m.getMsgKey()+" for undelivered request.");
			}else if(ignoreResponseList.contains(original.getMsgKey())) {
				ignoreResponseList.remove(original.getMsgKey());
			}
			super.receivedVapError(m, original);
		}
		
	}
	
	private class DirectoryCancelListener extends DefaultSytetixServiceIncomingListener<DirectoryCancel>
	{
		@Override
		public void receivedVapMessage(DirectoryCancel m)
		{
			super.sendToApp(607, m);
		}
	}

	private class ConversationMuteListener extends DefaultSytetixServiceListener<ConversationMuteRequest, Ack>
	{
		@Override
		public void receivedVapMessage(Ack m)
		{
			log.info("Received ack for conversation mute request:\n"+m.getMsgKey());
			super.sendToApp(208,m);
		}
	}

	private class ProfileUpdateListener extends DefaultSytetixServiceListener<ProfileUpdate, Ack>
	{
		@Override
		public void receivedVapMessage(Ack m)
		{
			log.info("Received ack for profile update:\n"+m.getMsgKey());
			super.sendToApp(601,m);
		}
	}

	private class SentInviteListener extends DefaultSytetixServiceListener<AddContactRequest, Ack>
	{

		/**
		 * Remembers only the contact from the latest send. Each acknowledgement reports that
		 * contact, so overlapping requests all report the most recent one, and an ack before any
		 * send reports null.
		 */
		private Contact lastSentContact= null;

		@Override
		public void sentVapMessage(AddContactRequest m)
		{ 
			lastSentContact= m.getContact();
		}

		@Override
		public void receivedVapMessage(Ack m)
		{
			log.info("Received ack for add_contact_request:\n"+m.getMsgKey());
			// The app receives the contact that was invited, not the Ack, because the Ack carries
			// only a key.
			super.sendToApp(600,lastSentContact);
		}
	}

	private class OptionListener extends DefaultSytetixServiceListener<OptionRequest, OptionResponse>
	{
		@Override
		public void receivedVapMessage(OptionResponse m)
		{
			log.info("Forwarding option response to app");
			super.sendToApp(614,m);	
		}
	}

	/**
	 * Has no overrides: a successful reply is only logged by the base class, while errors and
	 * delivery failures go to the app through the defaults.
	 */
	private class SendingUserActivityUpdateListener extends DefaultSytetixServiceListener<UserActivityUpdate, NullMessage>
	{
	}

	private class ReceivingUserActivityUpdateListener extends DefaultSytetixServiceIncomingListener<UserActivityUpdate>
	{
		@Override
		public void receivedVapMessage(UserActivityUpdate m)
		{
			log.info("Forwarding user activity to app");
			super.sendToApp(204,m);
		}
	}

	private class ConversationInfoListener extends DefaultSytetixServiceListener<ConversationInfoRequest, ConversationInfoResponse>
	{
		@Override
		public void receivedVapMessage(ConversationInfoResponse m)
		{
			log.info("Forwarding conversation info to app");
			super.sendToApp(206,m);
		}
	}

	private class ChatHistoryListener extends DefaultSytetixServiceListener<ChatHistoryRequest, ChatHistoryResponse>
	{
		@Override
		public void receivedVapMessage(ChatHistoryResponse m)
		{
			log.info("Forwarding chat history to app");
			super.sendToApp(205,m);
		}
	}

	private class ChatStatusUpdateListener extends DefaultSytetixServiceIncomingListener<ChatStatus>
	{
		@Override
		public void receivedVapMessage(ChatStatus m)
		{
			log.info("Forwarding chat status to app");
			super.sendToApp(202,m);
		}
	}
	/**
	 * Listens to the sending side of chat: the sent message and the server's status reply for it.
	 */
	private class ChatStatusListener extends DefaultSytetixServiceListener<ChatMessage, ChatStatus>
	{
		@Override
		public void sentVapMessage(ChatMessage m)
		{
			// Fires when a chat message has been sent, so the app learns of the send under 201
			// before any status arrives.
			super.sendToApp(201,m);
		}

		@Override
		public void receivedVapMessage(ChatStatus m)
		{
			log.info("Forwarding chat status to app");
			// Uses the same code, 202, as incoming status updates in ChatStatusUpdateListener.
			super.sendToApp(202,m);
		}
	}

	private class SendingReadReceiptListener extends DefaultSytetixServiceListener<ReadReceipt, Ack>
	{
		@Override
		public void receivedVapMessage(Ack m)
		{
			super.sendToApp(203,m);
		}
	}

	private class ChatReceiveListener extends DefaultSytetixServiceIncomingListener<ChatMessage>
	{
		@Override
		public void receivedVapMessage(ChatMessage m)
		{
			log.info("Forwarding chat to app");
			super.sendToApp(200,m);
		}
	}

	private class ForcedDisconnectListener extends DefaultSytetixServiceIncomingListener<ForcedDisconnect>
	{
		@Override
		public void receivedVapMessage(ForcedDisconnect m)
		{
			// Picks code 109 when the disconnect code is LOGGED_IN_ELSEWHERE, 11406 or 11421, and
			// 103 for any other code. The payload is the text ErrorUtil gives for the code, not
			// the ForcedDisconnect message itself.
			super.sendToApp(	(m.getDisconnectCode()==ServerErrorCodes.LOGGED_IN_ELSEWHERE || 
					m.getDisconnectCode()==11406 || 
					m.getDisconnectCode()==11421)?
					109:103, 
					ErrorUtil.getForcedDisconnectMessage(appCommunicator.getAppContext(),m.getDisconnectCode()));
		}
	}

	private class VerificationListener extends DefaultSytetixServiceListener<VerificationRequest, LoginResponse>
	{
		@Override
		public void receivedVapMessage(LoginResponse m)
		{
			// Uses the same code as LoginListener, 101, but never touches the SIP account.
			super.sendToApp(101,m);
		}
	}

	private class ContinueListener extends DefaultSytetixServiceListener<ContinueRequest, Ack>
	{
		@Override
		public void receivedVapMessage(Ack m)
		{
			super.sendToApp(106,m);
		}

		@Override
		public void receivedVapError(ErrorMessage m, ContinueRequest original)
		{
			int code;
			Object payload;

			// ContinueRequest classifies the error, and the class alone chooses the app code and
			// payload below.
			ContinueRequest.ErrorClass ec= ContinueRequest.getErrorClass(m);

			if (ec.equals(ContinueRequest.ErrorClass.FATAL))
			{
				log.info("Forcing disconnection on fatal error reception in response to continue request");
				// Shares code 109 with forced disconnects, and the payload is a plain message
				// string rather than an ErrorReport.
				code= 109;
				payload= ErrorUtil.getErrorMessage(appCommunicator.getAppContext(), m.getErrorCode());//TODO localise error
			}
			else if (ec.equals(ContinueRequest.ErrorClass.STATE_MISMATCH))
			{
				log.info("Forcing re-synchronization on sate mismatch error reception in response to continue request");
				// Code 110 carries only the message string, like the fatal case.
				code= 110;
				payload= ErrorUtil.getErrorMessage(appCommunicator.getAppContext(), m.getErrorCode());//TODO localise error
			}
			else
			{
				code= 100;

				// The third argument is true for every class except IGNORE. For example, an IGNORE
				// error still reaches the app under code 100, but with that flag false.
				payload= new ErrorReport(m.getErrorCode(), 
						ErrorUtil.getErrorMessage(appCommunicator.getAppContext(), m.getErrorCode()), 
						!ec.equals(ContinueRequest.ErrorClass.IGNORE));
			}

			super.sendToApp(code, payload);
		}
	}

	private class LogoutListener extends DefaultSytetixServiceListener<LogoutRequest, Ack>
	{
		@Override
		public void receivedVapMessage(Ack m)
		{
			super.sendToApp(102, m);
		}

		@Override
		public void receivedVapError(ErrorMessage m, LogoutRequest original)
		{
			// Code 102 is sent with null before the error report, so the app sees the logout
			// complete even when the server rejected it.
			super.sendToApp(102, null);
			super.receivedVapError(m, original);
		}

		@Override
		public void couldNotDeliverVapMessage(LogoutRequest m)
		{
			// Same as the error path: logout completion under 102 with null first, then the base
			// sends the undelivered request under 12.
			super.sendToApp(102, null);
			super.couldNotDeliverVapMessage(m);
		}
	}

	private class LoginListener extends DefaultSytetixServiceListener<LoginRequest, LoginResponse>
	{
		@Override
		public void receivedVapMessage(LoginResponse m)
		{
			// register the SIP account for verified logins when the feature is available
			if (m.isVerified() && SytetixSharedPreferences.getInstance().isFeatureSupported(1))
			{
				User user= m.getUser();
				// Any current account is removed before adding, so the new login's account
				// replaces it rather than sitting beside it.
				if (sipClient.getAccountManager().getCurrentAccInfo()!=null)
				{
					sipClient.getAccountManager().removeCurrentAccount();
				}
				// The SIP account uses the session token from this login response together with
				// the user's extension, username and backup display name.
				sipClient.getAccountManager().addAccount(user.getExtension(), user.getUsername().toString(),
						user.backupDisplayName(), m.getSessionToken(), 0);
			}
			// Forwarded under 101 whether or not a SIP account was registered, and only after any
			// registration has finished.
			super.sendToApp(101,m);
		}
	}

	private class AnnounceListener extends DefaultSytetixServiceListener<Announce, Confirm>
	{
		@Override
		public void receivedVapMessage(Confirm m)
		{
			super.sendToApp(111,m);
		}

		@Override
		public void receivedVapError(ErrorMessage m, Announce original)
		{
			// Only these two codes reach the app. Any other announce error is neither logged nor
			// forwarded, because the default handler is not called.
			if(m.getErrorCode()==10510 || m.getErrorCode()==10508)
			{
				ErrorReport err = ErrorUtil.getErrorReport(appCommunicator.getAppContext(),
						m.getErrorCode());
				
				String strErr = "Error negotiating protocol version: ";
				// The log prefix depends on which of the two codes arrived; both still go to the
				// app as the same code-100 report.
				if(m.getErrorCode()==10510){
					strErr = "MDM key validation failed after announce request : ";
				}
				log.severe(strErr + err.getErrorMessage());
				sendToApp(100, err);
			}
		}
	}

	private class ClientUpdateListener extends DefaultSytetixServiceListener<ClientUpdate, Ack>
	{
		@Override
		public void receivedVapMessage(Ack m)
		{
			// Acknowledges a client update; errors and delivery failures fall back to the
			// defaults.
			super.sendToApp(107,m);
		}
	}

	private class DirectoryDisplayListener extends DefaultSytetixServiceListener<DirectoryDisplay, Ack>
	{
		@Override
		public void receivedVapMessage(Ack m)
		{
			// Directory-display acknowledgement. Like the two assignment listeners below, it
			// forwards the Ack unchanged under its own code.
			super.sendToApp(619,m);
		}
	}

	private class RemoveAssignmentsListener extends DefaultSytetixServiceListener<RemoveAssignments, Ack>
	{
		@Override
		public void receivedVapMessage(Ack m)
		{
			// Each assignment acknowledgement has its own code, 618 here and 617 for additions, so
			// the app can tell removal acks from addition acks.
			super.sendToApp(618,m);
		}
	}

	private class AddAssignmentsListener extends DefaultSytetixServiceListener<AddAssignments, Ack>
	{
		@Override
		public void receivedVapMessage(Ack m)
		{
			super.sendToApp(617,m);
		}
	}
}
