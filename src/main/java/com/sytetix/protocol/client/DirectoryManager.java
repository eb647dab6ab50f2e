/*
 * Binds directory listeners into the client. Receive-only registrations take what the server
 * pushes unasked, such as directory updates, removals, cancellations and bump notifications,
 * chosen by message type. Request registrations hear whether a directory, search, option, shift,
 * preference, profile, contact or assignment message the client sent went out, then get its answer
 * or error by msg_key. An error with no matching key goes to the listener of the request type it
 * names.
 */
package com.sytetix.protocol.client;

import com.sytetix.protocol.vap.VapMessageListener;
import com.sytetix.protocol.vap.message.Ack;
import com.sytetix.protocol.vap.message.AddAssignments;
import com.sytetix.protocol.vap.message.AddContactRequest;
import com.sytetix.protocol.vap.message.BumpNotification;
import com.sytetix.protocol.vap.message.DirectoryCancel;
import com.sytetix.protocol.vap.message.DirectoryDisplay;
import com.sytetix.protocol.vap.message.DirectoryRemove;
import com.sytetix.protocol.vap.message.DirectoryRequest;
import com.sytetix.protocol.vap.message.DirectoryResponse;
import com.sytetix.protocol.vap.message.DirectoryUnsubscribe;
import com.sytetix.protocol.vap.message.DirectoryUpdate;
import com.sytetix.protocol.vap.message.NullMessage;
import com.sytetix.protocol.vap.message.OptionRequest;
import com.sytetix.protocol.vap.message.OptionResponse;
import com.sytetix.protocol.vap.message.PrefRequest;
import com.sytetix.protocol.vap.message.PrefResponse;
import com.sytetix.protocol.vap.message.PrefUpdate;
import com.sytetix.protocol.vap.message.ProfileUpdate;
import com.sytetix.protocol.vap.message.RemoveAssignments;
import com.sytetix.protocol.vap.message.SearchRequest;
import com.sytetix.protocol.vap.message.SearchResponse;
import com.sytetix.protocol.vap.message.ShiftOptionRequest;
import com.sytetix.protocol.vap.message.ShiftOptions;
import com.sytetix.protocol.vap.message.ShiftSelection;

/**
 * The directory: requests and subscriptions, pushed updates, search, options, contacts,
 * assignments, profile and preferences.
 * Requests are sent with {@link SytetixClient#send}.
 */
public class DirectoryManager
{
	private final SytetixClient client;

	/**
	 * Package-private, so only code in this package, such as the client's own fields, builds a
	 * manager.
	 */
	DirectoryManager(SytetixClient client)
	{
		this.client = client;
	}

	public void registerContactRequestListener(VapMessageListener<AddContactRequest, Ack> listener)
	{
		client.registerRequestListener(AddContactRequest.class, listener);
	}

	public void registerOptionListener(VapMessageListener<OptionRequest, OptionResponse> listener)
	{
		client.registerRequestListener(OptionRequest.class, listener);
	}

	/**
	 * Lookups use the message's exact class, so only a DirectoryRequest itself, not a subclass,
	 * reaches this listener.
	 */
	public void registerDirectoryResponseListener(VapMessageListener<DirectoryRequest, DirectoryResponse> listener)
	{
		client.registerRequestListener(DirectoryRequest.class, listener);
	}

	public void registerDirectoryUpdateListener(VapMessageListener<NullMessage, DirectoryUpdate> listener)
	{
		client.registerIncomingListener(DirectoryUpdate.class, listener);
	}

	public void registerDirectoryRemoveListener(VapMessageListener<NullMessage, DirectoryRemove> listener)
	{
		client.registerIncomingListener(DirectoryRemove.class, listener);
	}

	public void registerDirectoryUnsubscribeListener(VapMessageListener<DirectoryUnsubscribe, Ack> listener)
	{
		// Unsubscribing is a request answered with an Ack, while DirectoryCancel below arrives
		// from the server without one.
		client.registerRequestListener(DirectoryUnsubscribe.class, listener);
	}

	public void registerProfileUpdateListener(VapMessageListener<ProfileUpdate, Ack> listener)
	{
		client.registerRequestListener(ProfileUpdate.class, listener);
	}

	public void registerDirectoryCancelListener(VapMessageListener<NullMessage, DirectoryCancel> listener)
	{
		client.registerIncomingListener(DirectoryCancel.class, listener);
	}

	public void registerShiftOptionListener(VapMessageListener<ShiftOptionRequest, ShiftOptions> listener)
	{
		client.registerRequestListener(ShiftOptionRequest.class, listener);
	}

	public void registerShiftSelectionListener(VapMessageListener<ShiftSelection, ShiftOptions> listener)
	{
		// Selecting a shift is answered with the same ShiftOptions type as an option request, but
		// under its own entry.
		client.registerRequestListener(ShiftSelection.class, listener);
	}

	public void registerPreferenceRequestListener(VapMessageListener<PrefRequest, PrefResponse> listener)
	{
		client.registerRequestListener(PrefRequest.class, listener);
	}

	public void registerBumpNotificationListener(VapMessageListener<NullMessage, BumpNotification> listener)
	{
		client.registerIncomingListener(BumpNotification.class, listener);
	}

	public void registerPreferenceUpdateListener(VapMessageListener<PrefUpdate, Ack> listener)
	{
		// Preference reads and updates are separate entries: PrefRequest gets a PrefResponse,
		// while PrefUpdate gets only an Ack.
		client.registerRequestListener(PrefUpdate.class, listener);
	}

	public void registerSearchListener(VapMessageListener<SearchRequest, SearchResponse> listener)
	{
		client.registerRequestListener(SearchRequest.class, listener);
	}

	public void registerAddAssignmentsListener(VapMessageListener<AddAssignments, Ack> listener)
	{
		// Adding and removing assignments are separate message classes, each with its own listener
		// and Ack.
		client.registerRequestListener(AddAssignments.class, listener);
	}

	public void registerRemoveAssignmentsListener(VapMessageListener<RemoveAssignments, Ack> listener)
	{
		client.registerRequestListener(RemoveAssignments.class, listener);
	}

	public void registerDirectoryDisplayHandler(VapMessageListener<DirectoryDisplay, Ack> listener)
	{
		// Registered in the request table like the others, so it hears of DirectoryDisplay
		// messages the client sends and their Ack.
		client.registerRequestListener(DirectoryDisplay.class, listener);
	}
}
