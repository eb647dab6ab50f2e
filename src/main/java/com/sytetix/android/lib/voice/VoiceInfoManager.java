package com.sytetix.android.lib.voice;

import android.content.Context;
import android.media.AudioManager;

import com.sytetix.android.lib.storage.voice.BPartyInfo;
import com.sytetix.android.lib.storage.voice.CallInfo;
import com.sytetix.android.lib.storage.voice.CallStorage;
import com.sytetix.android.lib.storage.voice.VoiceCallUser;
import com.sytetix.protocol.vap.message.CallNotification;
import com.sytetix.sip.SIPCallId;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Logger;

/**
 * The voice state of the app: the calls going on (at most {@link #MAX_CALLS}), the call being set
 * up, the incoming call being shown, the transfer in progress, the call left in the background and
 * the count of missed calls. It keeps the audio mode in communication while any call is set up or
 * going on, records each call that ends in the {@link CallStorage} until the server's history
 * replaces it, and tells the voice screens ({@link AudioModeListener}) what happens to the calls.
 */
public class VoiceInfoManager {

    private static Logger log = Logger.getLogger(VoiceInfoManager.class.getName());

    /** Calls that can go on at once: one held and one active. */
    public static final int MAX_CALLS = 2;

    private static VoiceInfoManager instance;

    public enum TransferType {
        BLIND_TRANSFER,
        ATTENDED_TRANSFER
    }

    /**
     * What the voice screens are told. Every registered screen hears about every call, so each
     * checks the call id.
     */
    public interface AudioModeListener {
        /** The audio mode was set for a call. */
        void voiceModeSet();

        void onCallEstablished(String sipCallId);

        void onCallFinished(String sipCallId);

        /**
         * @param sendReInviteForNewAddress true when the call's media became active for the first
         *                                  time, false when it became active again
         */
        void onMediaActive(SIPCallId sipCallId, boolean sendReInviteForNewAddress);

        /** A hold is requested and must be sent. */
        void requestingHold(SIPCallId sipCallId);

        void onHold(SIPCallId sipCallId);

        /** A resume is requested and must be sent. */
        void requestingResume(SIPCallId sipCallId);

        void outgoingCallTimedOut(SIPCallId sipCallId);
    }

    private static class OngoingCall {
        final MediaStatusStateMachine media;
        BPartyInfo bParty;
        String uuid;
        long establishedAt;

        OngoingCall(MediaStatusStateMachine media) {
            this.media = media;
        }
    }

    private final Map<SIPCallId, OngoingCall> ongoingCalls = new LinkedHashMap<SIPCallId, OngoingCall>();
    private final List<AudioModeListener> listeners = new CopyOnWriteArrayList<AudioModeListener>();
    private boolean establishingCall;
    private CallNotification currentCallNotif;
    private SIPCallId transferredCall;
    private TransferType transferType;
    private String transferredParty;
    private String backgroundedCallId;
    private int numMissedCalls;

    /** Tells every registered screen. */
    private final AudioModeListener allListeners = new AudioModeListener() {
        @Override
        public void voiceModeSet() {
            for (AudioModeListener l : listeners) {
                l.voiceModeSet();
            }
        }

        @Override
        public void onCallEstablished(String sipCallId) {
            for (AudioModeListener l : listeners) {
                l.onCallEstablished(sipCallId);
            }
        }

        @Override
        public void onCallFinished(String sipCallId) {
            for (AudioModeListener l : listeners) {
                l.onCallFinished(sipCallId);
            }
        }

        @Override
        public void onMediaActive(SIPCallId sipCallId, boolean sendReInviteForNewAddress) {
            for (AudioModeListener l : listeners) {
                l.onMediaActive(sipCallId, sendReInviteForNewAddress);
            }
        }

        @Override
        public void requestingHold(SIPCallId sipCallId) {
            for (AudioModeListener l : listeners) {
                l.requestingHold(sipCallId);
            }
        }

        @Override
        public void onHold(SIPCallId sipCallId) {
            for (AudioModeListener l : listeners) {
                l.onHold(sipCallId);
            }
        }

        @Override
        public void requestingResume(SIPCallId sipCallId) {
            for (AudioModeListener l : listeners) {
                l.requestingResume(sipCallId);
            }
        }

        @Override
        public void outgoingCallTimedOut(SIPCallId sipCallId) {
            for (AudioModeListener l : listeners) {
                l.outgoingCallTimedOut(sipCallId);
            }
        }
    };

    public static synchronized VoiceInfoManager getInstance() {
        if (instance == null) {
            instance = new VoiceInfoManager();
        }
        return instance;
    }

    /**
     * Drops this instance with all its state; {@link #getInstance()} then makes a new one.
     */
    public void dispose() {
        synchronized (VoiceInfoManager.class) {
            if (instance == this) {
                instance = null;
            }
        }
        listeners.clear();
        ongoingCalls.clear();
    }

    // ---- calls

    /**
     * A call is being placed or answered by the given screen: the audio mode goes to
     * communication and the screen is told, and until the call has a SIP call id (placed) or is
     * established (answered), {@link #establishingOutgoingCall()} holds.
     */
    public void establishingCall(Context context, AudioModeListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
        establishingCall = true;
        getAudioManager(context).setMode(AudioManager.MODE_IN_COMMUNICATION);
        allListeners.voiceModeSet();
    }

    public boolean establishingOutgoingCall() {
        return establishingCall;
    }

    /**
     * A placed call got its SIP call id: it counts as going on, its media in progress.
     */
    public void outgoingCallStarted(SIPCallId sipCallId) {
        establishingCall = false;
        ongoingCall(sipCallId);
    }

    /**
     * The call was established with the party; a uuid marks an answered call. The incoming call
     * shown for that uuid is no longer shown.
     */
    public void callEstablished(Context context, VoiceCallUser bParty, SIPCallId sipCallId, String uuid) {
        establishingCall = false;
        OngoingCall call = ongoingCall(sipCallId);
        call.bParty = new BPartyInfo(bParty);
        call.uuid = uuid;
        call.establishedAt = System.currentTimeMillis();
        if (uuid != null && currentCallNotif != null && uuid.equals(currentCallNotif.getCallerUuid())) {
            currentCallNotif = null;
        }
        allListeners.onCallEstablished(sipCallId.getId());
        call.media.mediaEstablished();
    }

    private OngoingCall ongoingCall(SIPCallId sipCallId) {
        OngoingCall call = ongoingCalls.get(sipCallId);
        if (call == null) {
            call = new OngoingCall(new MediaStatusStateMachine(sipCallId, allListeners));
            ongoingCalls.put(sipCallId, call);
        }
        return call;
    }

    /**
     * A call going on ended; it is recorded as incoming or outgoing.
     */
    public void callFinished(Context context, SIPCallId sipCallId) {
        OngoingCall call = ongoingCalls.remove(sipCallId);
        if (call != null && call.bParty != null) {
            CallInfo.CallType type = call.uuid != null ? CallInfo.CallType.INCOMING_CALL : CallInfo.CallType.OUTGOING_CALL;
            recordCall(call.uuid != null ? call.uuid : sipCallId.getUuid(), type, new Date(call.establishedAt), new Date(),
                    call.bParty);
        }
        allListeners.onCallFinished(sipCallId.getId());
        resetAudioModeIfNecessary(context);
    }

    /**
     * A call being set up failed; it is recorded once as failed.
     */
    public void errorEstablishingCall(Context context, SIPCallId sipCallId, BPartyInfo bParty) {
        boolean known = sipCallId != null && ongoingCalls.remove(sipCallId) != null;
        if (known || establishingCall) {
            establishingCall = false;
            Date now = new Date();
            recordCall(sipCallId != null ? sipCallId.getUuid() : null, CallInfo.CallType.ERROR_CALL, now, now, bParty);
            if (sipCallId != null) {
                allListeners.onCallFinished(sipCallId.getId());
            }
        }
        resetAudioModeIfNecessary(context);
    }

    /**
     * A call was given up before it had a SIP call id; it is recorded as not answered.
     */
    public void outgoingCallCancelled(Context context, VoiceCallUser bParty, String uuid) {
        establishingCall = false;
        CallInfo.CallType type = uuid != null ? CallInfo.CallType.INCOMING_CALL : CallInfo.CallType.OUTGOING_CALL;
        Date now = new Date();
        recordCall(uuid, type, now, now, new BPartyInfo(bParty));
        resetAudioModeIfNecessary(context);
    }

    /**
     * With no call set up or going on, the audio mode goes back to normal and the screens are
     * forgotten.
     */
    public void resetAudioModeIfNecessary(Context context) {
        if (!callInProgress()) {
            getAudioManager(context).setMode(AudioManager.MODE_NORMAL);
            listeners.clear();
        }
    }

    /**
     * An announced call was rejected by the app; it is recorded as missed and is no longer shown.
     */
    public void rejectIncomingCall(String callerUuid, BPartyInfo bParty) {
        if (currentCallNotif != null && callerUuid != null && callerUuid.equals(currentCallNotif.getCallerUuid())) {
            currentCallNotif = null;
        }
        Date now = new Date();
        recordCall(callerUuid, CallInfo.CallType.MISSED_CALL, now, now, bParty);
    }

    /**
     * The far end of a call going on changed: the call is recorded with the new party and uuid.
     */
    public void callTransferred(SIPCallId sipCallId, BPartyInfo bParty, String newUuid) {
        OngoingCall call = ongoingCalls.get(sipCallId);
        if (call != null) {
            call.bParty = bParty;
            if (newUuid != null) {
                call.uuid = newUuid;
            }
        }
    }

    private void recordCall(String uuid, CallInfo.CallType type, Date started, Date finished, BPartyInfo bParty) {
        CallStorage.getInstance().addLocalCall(new CallInfo(CallInfo.LOCAL_ENTRY_ID, uuid, type, started, finished, bParty));
    }

    public int getNumOngoingCalls() {
        return ongoingCalls.size();
    }

    public boolean maxCallsReached() {
        return ongoingCalls.size() >= MAX_CALLS;
    }

    public boolean callOngoing() {
        return !ongoingCalls.isEmpty();
    }

    /**
     * A call is being set up or going on.
     */
    public boolean callInProgress() {
        return establishingCall || callOngoing();
    }

    /**
     * The call established last; null while no call going on is established.
     */
    public SIPCallId getLastOngoingCall() {
        SIPCallId last = null;
        long lastEstablishedAt = 0;
        for (Map.Entry<SIPCallId, OngoingCall> e : ongoingCalls.entrySet()) {
            if (e.getValue().establishedAt > 0 && e.getValue().establishedAt >= lastEstablishedAt) {
                last = e.getKey();
                lastEstablishedAt = e.getValue().establishedAt;
            }
        }
        return last;
    }

    /**
     * The call going on besides the given one; null when there is none.
     */
    public SIPCallId getOtherOngoingCallId(SIPCallId sipCallId) {
        for (SIPCallId id : ongoingCalls.keySet()) {
            if (!id.equals(sipCallId)) {
                return id;
            }
        }
        return null;
    }

    /**
     * The media state of a call going on; null for any other call id, null included.
     */
    public MediaStatusStateMachine getStateMachineForCall(SIPCallId sipCallId) {
        OngoingCall call = sipCallId != null ? ongoingCalls.get(sipCallId) : null;
        return call != null ? call.media : null;
    }

    /**
     * Milliseconds since the call was established; 0 when it is not.
     */
    public long getOngoingCallDuration(SIPCallId sipCallId) {
        OngoingCall call = sipCallId != null ? ongoingCalls.get(sipCallId) : null;
        return call != null && call.establishedAt > 0 ? System.currentTimeMillis() - call.establishedAt : 0;
    }

    /**
     * When the call's media became active, as local date and time; "" when it has not.
     */
    public String getOngoingMediaActiveTime(SIPCallId sipCallId) {
        OngoingCall call = sipCallId != null ? ongoingCalls.get(sipCallId) : null;
        if (call == null || call.establishedAt == 0) {
            return "";
        }
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date(call.establishedAt));
    }

    /**
     * The id of the call whose screen was left while the call goes on.
     */
    public String getBackgroundedCallId() {
        return backgroundedCallId;
    }

    public void setBackgroundedCallId(String backgroundedCallId) {
        this.backgroundedCallId = backgroundedCallId;
    }

    // ---- incoming call

    /**
     * The incoming call being announced; null when none is.
     */
    public CallNotification getCurrentCallNotif() {
        return currentCallNotif;
    }

    public void setCurrentCallNotif(CallNotification currentCallNotif) {
        this.currentCallNotif = currentCallNotif;
    }

    public boolean displayingIncomingCall() {
        return currentCallNotif != null;
    }

    // ---- transfer

    /**
     * The call is being transferred to a party still to be picked; the extension is its current
     * party's, which it must not be transferred back to.
     */
    public void startCallTransfer(SIPCallId sipCallId, TransferType type, String transferredParty) {
        this.transferredCall = sipCallId;
        this.transferType = type;
        this.transferredParty = transferredParty;
    }

    public void endCallTransfer() {
        transferredCall = null;
        transferType = null;
        transferredParty = null;
    }

    public boolean transferringCall() {
        return transferredCall != null;
    }

    /** Null when no call is being transferred. */
    public TransferType getTransferType() {
        return transferType;
    }

    /** Null when no call is being transferred. */
    public SIPCallId getTransferredCall() {
        return transferredCall;
    }

    /** Null when no call is being transferred. */
    public String getTransferredParty() {
        return transferredParty;
    }

    // ---- missed calls

    /**
     * Counts the missed calls that the call history brought in.
     */
    public void processNewMissedCalls(Set<CallInfo> newMissedCalls) {
        if (newMissedCalls != null) {
            numMissedCalls += newMissedCalls.size();
        }
    }

    public int getNumMissedCalls() {
        return numMissedCalls;
    }

    public void resetMissedCalls() {
        numMissedCalls = 0;
    }

    private static AudioManager getAudioManager(Context context) {
        return (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
    }
}
