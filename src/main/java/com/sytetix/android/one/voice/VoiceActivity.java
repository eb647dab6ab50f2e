/*
 * Runs the screen for one voice call: it shows either an incoming-call fragment or an in-call
 * fragment, sends button actions to the server proxy, AudioManager and Bluetooth controller, and
 * handles voice responses for its own SIP call id. onCreate reads the launch extra and classifies
 * the call as incoming (possibly already accepted) or outgoing; the call id is learned later from
 * the first started or error response. Several call screens coordinate through local broadcasts on
 * "com.sytetix.library.VoiceReqs" that carry bitmask requests, and through shared VoiceInfoManager
 * state such as the backgrounded call id, transfer state and ongoing call count. Handlers and a
 * Timer drive connection-loss detection, call-rescue audio, media transition timeouts, delayed
 * extension dialing and the duration display. Teardown goes through finishCall and onDestroy,
 * which release receivers, locks and sound resources.
 */
package com.sytetix.android.one.voice;

import android.app.FragmentTransaction;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.ToneGenerator;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Window;

import com.sytetix.android.R;
import com.sytetix.android.lib.storage.directory.DirectoryCacheMessageHandler;
import com.sytetix.android.lib.storage.directory.DirectoryNode;
import com.sytetix.android.lib.storage.voice.BPartyInfo;
import com.sytetix.android.lib.storage.voice.VoiceCallUser;
import com.sytetix.android.lib.storage.voice.VoiceCallUser.CallByField;
import com.sytetix.android.lib.voice.MediaStatusStateMachine;
import com.sytetix.android.lib.voice.SytetixWifiInfo;
import com.sytetix.android.lib.voice.VoiceCallStats;
import com.sytetix.android.lib.voice.VoiceInfoManager;
import com.sytetix.android.lib.voice.VoiceResponse;
import com.sytetix.android.lib.voice.VoiceResponse.RespType;
import com.sytetix.android.one.app.SytetixOneApplication;
import com.sytetix.android.one.navigation.SytetixTransferNavigationActivity;
import com.sytetix.android.one.voice.quality.CallQualityActivity;
import com.sytetix.android.one.voice.sounds.DTMFTonePlayer;
import com.sytetix.android.one.voice.sounds.SoundManager;
import com.sytetix.android.ui.app.AbstractSytetixActivity;
import com.sytetix.android.ui.app.AbstractSytetixApplication;
import com.sytetix.android.ui.interapp.actions.ActionSettings;
import com.sytetix.android.ui.notification.SytetixNotification;
import com.sytetix.android.ui.util.AnalyticsUtil;
import com.sytetix.android.ui.util.AnimationHelper;
import com.sytetix.android.ui.util.ApplicationUtil;
import com.sytetix.android.ui.util.DelayedWeakRefRunnable;
import com.sytetix.android.ui.voice.service.IncomingCallNotificationServiceListener;
import com.sytetix.android.ui.widgets.OneButtonDialogFragment;
import com.sytetix.android.ui.widgets.TwoButtonDialogFragment;
import com.sytetix.android.util.SystemUtil;
import com.sytetix.protocol.util.JsonUtil;
import com.sytetix.protocol.util.LangUtil;
import com.sytetix.protocol.util.StringUtil;
import com.sytetix.protocol.vap.message.CallCancelNotification;
import com.sytetix.protocol.vap.message.CallNotification;
import com.sytetix.sip.DTMF;
import com.sytetix.sip.SIPCallId;
import com.sytetix.sip.SIPStatus;

import java.io.Serializable;
import java.util.Properties;
import java.util.Timer;
import java.util.TimerTask;
import java.util.logging.Logger;

import org.jetbrains.annotations.NotNull;

/**
 * Receives callbacks from the audio mode manager, both call fragments, the incoming-call
 * notification service, MediaPlayer completion, both dialog types and CallHelper, and routes each
 * to the call state held in the fields below.
 */
public class VoiceActivity extends AbstractSytetixActivity
        implements VoiceInfoManager.AudioModeListener,
                InCallFragment.Listener, IncomingCallFragment.Listener, IncomingCallNotificationServiceListener, MediaPlayer.OnCompletionListener, TwoButtonDialogFragment.TwoButtonMessageDialogListener, OneButtonDialogFragment.OneButtonMessageDialogListener, CallHelperEvents {
    private static Logger log = Logger.getLogger(VoiceActivity.class.getName());
    /**
     * SIP status codes that processVoiceResponse compares against a call error's code to pick a
     * more specific message for the user.
     */
    private static final int SIP_ERROR_TEMPORARILY_UNAVAILABLE = 480;
    private static final int SIP_ERROR_PBX_DECLINE = 603;
    private static final String HARD_PAUSE_DIALOG = "HARD_PAUSE_DIALOG";
    /**
     * Delay before the deferred finish after a call error, so the error tone started in
     * processVoiceResponse can play before the screen closes.
     */
    private static final int TONE_3_BEEP_DURATION_MILLIS = 760;
    /**
     * Built in onCreate with a UTC timestamp pattern and used only to log the call stats as JSON.
     */
    private JsonUtil jsonUtil;

    /**
     * Tells onCreate how to answer an incoming call that was already accepted before this screen
     * opened: NORMAL answers it, HOLD_AND_ANSWER also holds the other call, and END_AND_ANSWER
     * also hangs up the other call.
     */
    public enum AcceptType {
        NORMAL,
        HOLD_AND_ANSWER,
        END_AND_ANSWER
    }

    /**
     * A CallNotification that also carries an AcceptType. When onCreate's extra is one of these,
     * the incoming-call fragment is skipped and the call is answered straight away.
     */
    public static class StartAcceptedCall extends CallNotification implements Serializable {
        AcceptType type;

        public StartAcceptedCall(CallNotification callNotification, AcceptType type){
            super(callNotification);
            this.type = type;
        }

        public AcceptType getType() { return this.type; }
    }

    /**
     * Set in onResume and cleared in onPause. It decides whether a finished transfer call's dialog
     * is shown now or later, and whether a newly assigned call id is stored as backgrounded.
     */
    private boolean isVisible;
    private AudioManager audioManager;
    private BluetoothController bluetoothController;
    private BluetoothReceiver bluetoothReceiver;
    private SensorManager sensorManager;
    /**
     * Set only by setDeviceForInCall. onDestroy stops Bluetooth SCO only when this is true, so a
     * screen that never reached the in-call state leaves SCO alone.
     */
    private boolean isBluetoothScoActivated;
    /**
     * Used only to post the delayed finish after an incoming call is declined.
     */
    final Handler handler = new Handler();

    private IncomingCallFragment incomingCallFragment;
    private InCallFragment inCallFragment;
    /**
     * Toggled by the transfer button; its value is returned to the fragment as the button's
     * selected state and is reset whenever the transfer menu is hidden or a transfer fails.
     */
    private boolean transferButtonEnabled;
    /**
     * The other party of the call. setUpInCall may replace it with a directory-enriched copy, and
     * caller-ID and UUID updates change it in place, so keep that in mind before caching any of
     * its fields.
     */
    private VoiceCallUser bParty;
    /**
     * Set only on the outgoing path. It decides whether pause characters trigger extension dialing
     * and whether an outgoing timeout ends the call.
     */
    private VoiceCallUser.CallByField outgoingCallBy = null;
    private boolean wifiOn = true; // the initial thought is that we start with a good wifi connection
    /**
     * Stores the last reported stream state so that stream down and up responses act only on a
     * real change, not on repeated reports.
     */
    private boolean streamUp = true;
    /**
     * Cleared when a connection loss is announced and set again on stream up; while it is false
     * the duration display shows the waiting-for-reconnection state instead of the time.
     */
    private boolean inCommunication = true;
    /**
     * Stays true on an MC40 until CallHelper reports the proximity delay is over. While it is true
     * and the proximity sensor reads near, isMc40InitialButtonsDelay makes most buttons ignore
     * presses. On other devices onCreate clears it at once.
     */
    private boolean mc40ProximityDelay = true;
    /**
     * Set by voiceModeSet. The duration timer starts only when both this flag and active media are
     * in place, whichever of the two arrives second.
     */
    private boolean audioVoiceMode;
    /**
     * Set once by the first VR_CALL_ESTABLISHED. finishCall uses it to report either a finished
     * call or an error while establishing.
     */
    private boolean callOngoing;
    /**
     * Set in onCreate when the incoming call is no longer being displayed by the time this screen
     * is created; onIncomingCallVisible then tells the user and finishes.
     */
    private boolean incomingCallCancelled;
    /**
     * Stays null until handleVapMessage claims a call id. Once it is set, voice responses for any
     * other id are dropped, and most button handlers require it.
     */
    private SIPCallId sipCallId;
    private CallTransferMenuFragment callTransferMenu;
    /**
     * While true, canBeAddedToLifecycle returns false. It is cleared in onStop.
     */
    private boolean isIncomingCallFromBackground;
    private CallMediaManager callMediaManager;
    private ToneGenerator callErrorToneGenerator;
    /**
     * Compared case-insensitively with the caller UUID of cancel notifications and with the UUID
     * of a second incoming call shown in the overlay.
     */
    private String incomingCallUuid;
    /**
     * When this screen is the consultation leg of an attended transfer, this is the call being
     * transferred. Its end brings up transferCallHungUpDialog.
     */
    private SIPCallId attendedTransferSipCallId;
    /**
     * Set when setUpInCall starts the call, or on establishment if it is still zero. getLogId and
     * timeToConnect measure from it.
     */
    private long callStartTime;
    /**
     * Nonzero only while a call rescue is in progress; analyticsTrackCallRescue reports it and
     * resets it to zero, so each rescue is reported once.
     */
    private long callRescueStartTime;
    private long timeToConnect;

    /**
     * Delay after answering a second call before the first call is held or hung up.
     */
    private static final int VOICE_GUARD_TIME = 100;
    /**
     * Delay after establishment before stream status updates are turned on; until then no stream
     * up or down responses drive the rescue logic.
     */
    private static final int STREAM_UPDATES_GUARD_TIME = 3000;
    /**
     * Delay in onResume before a disabled hang-up button is enabled again.
     */
    private static final int HANGUP_BUTTON_ENABLE_DELAY_MILLIS = 2000;

    /**
     * Set by hangupCall. The hang-up is deferred until the VR_CALL_STATS response arrives, which
     * then hangs up and finishes.
     */
    private boolean statsRequestedOnHangUp;

    private SoundManager soundManager;

    private Handler statusChangedHandler = new Handler();
    private Handler connectionLossTimer = new Handler(); // For managing A-Side timer
    private Handler bSideConnectionLossTimer = new Handler(); // For managing B-Side timer
    private Handler dialPhoneExtHandler = new Handler();
    private Handler enablingStreamUpdatesTimer = new Handler();
    /**
     * Posted after establishment and removed in finishCall, so a call that ends within the guard
     * time never turns stream updates on.
     */
    private Runnable enablingStreamUpdatesRun = new Runnable(){
        @Override
        public void run() {
            getProxy().voiceEnableStreamStatusUpdates(sipCallId);
        }
    };
    /**
     * These loss runnables are created again on every loss event; the stop methods remove
     * whichever instance was posted last.
     */
    private Runnable connectionLossTimeoutRun;
    private Runnable bSideConnectionLossTimeoutRun;
    private Runnable bSideRealConnectionLossRun;

    private Handler enableHangupButtonHandler = new Handler();
    /**
     * Assumes inCallFragment exists, which holds because onResume posts it only in the in-call
     * branch.
     */
    private Runnable enableHangupButtonRun = new Runnable() {
        @Override
        public void run() {
            inCallFragment.enableHangupButton(true);
        }
    };

    private Handler otherCallDelayedHoldHangUpHandler = new Handler();

    /**
     * Shared helper for this screen. It is the proximity sensor listener, holds the wake locks,
     * handles key presses during an incoming call, and looks up the other party.
     */
    private CallHelper callHelper = new CallHelper(this);
    /**
     * Created in onCallFinished when the transferred call ends. It is shown at once if the screen
     * is visible, otherwise in onResume, and set back to null on dismissal or when the transfer
     * leg itself ends.
     */
    private OneButtonDialogFragment transferCallHungUpDialog;
    /**
     * Null until displayDuration starts it. cancelDurationTimer stops it but does not clear the
     * field, so the timer is never restarted for this screen.
     */
    private Timer durationDisplayTimer = null;
    /**
     * Pause actions from the outgoing dial string. The position of ';' (or the string's length
     * when there is none) times SOFT_PAUSE_TIME gives the delay before extension dialing.
     */
    private String outgoingCallPauseChars = "";
    /**
     * Posted by startMediaTransitionTimeout; if a hold or resume hasn't finished after 5 seconds,
     * it reports a timeout through handleMediaStatusTransitionError.
     */
    private DelayedVoiceWeakRefRunnable mediaStatusTransitionTimeout = new DelayedVoiceWeakRefRunnable(this);
    /**
     * Milliseconds of delay per pause character. For example, three pause characters and no ';'
     * give 6000 ms.
     */
    private static int SOFT_PAUSE_TIME = 2000;
    /**
     * True only while onTransferButtonClicked runs; canDisplayPinLock returns it, so the pin lock
     * can appear from the transfer button and not at other times.
     */
    private boolean transferWasClicked;
    /**
     * Records that the transfer click opened the pin lock; onResume clears it and replays the
     * click once the user returns.
     */
    private boolean displayingPinLock;

    /**
     * Set when a loss timeout sound starts. onCompletion then hangs up and finishes; otherwise it
     * loops the rescue music.
     */
    private boolean isPlayingRecoveryTimeoutAudio;

    // Voice requests and responses broadcast by other call instances
    private BroadcastReceiver otherVoiceReceiver = new BroadcastReceiver() {
        // A request (type 1) is ignored unless its destination matches this call id or no id is
        // assigned yet; a stack response (type 3) passes on any destination. Requests with a null
        // destination, or that arrive while finishing, are dropped.
        @Override
        public void onReceive(Context context, Intent intent) {
            int msgType = intent.getIntExtra("voiceMsgType", 1);
            String dstId = intent.getStringExtra("voiceDstId");
            if (dstId == null || isFinishing()
                    || (msgType != 3 && sipCallId != null && !sipCallId.getId().equals(dstId))) {
                return;
            }
            switch (msgType) {
                case 1: {
                    int request = intent.getIntExtra("voiceReq", 0);
                    if (request == 0) {
                        log.info(getLogId() + "Received invalid request.");
                        return;
                    }
                    // Hold, hang-up and resume need a call id, but the wifi and bring-to-front
                    // bits apply anyway. Bits combine: 0x22 holds and then brings this screen to
                    // the front. If both wifi bits are set, the off bit is checked last and wins.
                    if (sipCallId != null) {
                        if ((request & 1) != 0) { // hang up
                            hangupCall();
                        }
                        if ((request & 2) != 0) { // hold
                            callMediaManager.requestHold();
                        }
                        if ((request & 4) != 0) { // resume
                            callMediaManager.resumeCall();
                        }
                    }
                    if ((request & 0x10) != 0) { // wifi on
                        toggleWifiConnection(true);
                    }
                    if ((request & 8) != 0) { // wifi off
                        toggleWifiConnection(false);
                    }
                    if ((request & 0x20) != 0) { // bring to front
                        bringMeToFront();
                    }
                    break;
                }
                case 3: {
                    // A forwarded stack response goes through the normal voice-response path,
                    // which checks the call id again.
                    Serializable response = intent.getSerializableExtra("voiceStackRsp");
                    handleVapMessage(401, response);
                    break;
                }
                default:
                    break;
            }
        }
    };

    @Override
    protected void setActivityTransaction()
    {
        if(incomingCallFragment != null) {
            AnimationHelper.noAnimation(this);
        } else {
            AnimationHelper.animateSlideUp(this);
        }
    }

    @Override
    public boolean canDisplayPinLock() {
        return transferWasClicked;
    }

    @Override
    public void onDialogPositiveAction(String tag, Object data) {
        getProxy().voiceDialPhoneExtension(sipCallId, bParty.getExtension());
    }

    @Override
    public void onDialogNegativeAction(String tag, Object data) { }

    /**
     * Clears the transfer dialog reference whatever the tag is.
     */
    @Override
    public void onDismissDialog(String tag) { transferCallHungUpDialog = null; }

    @Override
    public void onBPartyUpdate(@NotNull VoiceCallUser updatedUser) {
        bParty = updatedUser;
        if (null != inCallFragment) {
            inCallFragment.displayBPartyName(bParty.getDisplayName());
        } else if (null != incomingCallFragment) {
            incomingCallFragment.displayIncomingInformation(bParty);
        }
    }

    @Override
    public void onCallCancelled(@NotNull CallCancelNotification callCancelNotification, @NotNull String displayReason) {
        log.info(getLogId() + displayReason);

        // If we get call cancellation for incoming second call, acknowledge the user
        if (this.incomingCallFragment != null) {
            setResult(RESULT_OK);
            AnimationHelper.animateFadeIn(this);
            toastShortAndFinish(displayReason);
            SytetixNotification.cancelIncomingCallsNotifications(this);
        } else {
            if(callCancelNotification.isTimedOut()) {
                // don't acknowledge timed out messages
                return;
            }
            finishCall(displayReason);
        }
    }

    @Override
    public void onMc40ProximityDelayOver()
    {
        mc40ProximityDelay = false;
        if(sensorManager != null) {
            sensorManager.unregisterListener(callHelper);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The no-title window feature must be requested before super.onCreate adds any content;
        // requesting it afterwards throws.
        getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        super.onCreate(savedInstanceState);
        jsonUtil = new JsonUtil("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        bluetoothController = SytetixOneApplication.getInstance().getBluetoothController();
        // Returning here before any receiver is registered leaves bluetoothReceiver null, which
        // onDestroy checks before unregistering.
        if(getProxy() == null && !isFinishing()) {
            // Not connected to Server
            finish();
            return;
        }

        registerBluetoothReceiver();

        // On an MC40 the proximity sensor feeds callHelper so button presses can be held off while
        // the device is held near the face.
        if(SystemUtil.isMc40())
        {
            sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
            Sensor proximity = sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);
            sensorManager.registerListener(callHelper, proximity, SensorManager.SENSOR_DELAY_NORMAL);
        } else {
            mc40ProximityDelay = false; // enable buttons right away if not an mc40
        }

        sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        Sensor proximity = sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);
        sensorManager.registerListener(callHelper, proximity, SensorManager.SENSOR_DELAY_NORMAL);

        callMediaManager = new CallMediaManager();
        soundManager = new SoundManager(this);

        // CallHelper derives the other party from the extra or the intent. When it returns null
        // neither call path runs and only the layout is set.
        bParty = callHelper.getOtherParty(getExtraSerializableData(), getIntent());

        if(bParty != null){
            // Extra is a CallNotification only when an incoming call has been detected
            if (getExtraSerializableData() instanceof CallNotification) {
                // Marks the incoming call as cancelled if it is no longer being displayed, so
                // onIncomingCallVisible closes this screen instead of letting the user answer.
                if(!getVoiceInfo().displayingIncomingCall()){
                    incomingCallCancelled = true;
                }
                incomingCallUuid = bParty.getUuid();
                if(getExtraSerializableData() instanceof StartAcceptedCall){
                    AcceptType acceptType = ((StartAcceptedCall)getExtraSerializableData()).getType();
                    switch(acceptType){
                        case NORMAL:
                            incomingCallAccepted();
                            break;
                        case HOLD_AND_ANSWER:
                            incomingSecondCallHoldAndAnswer();
                            break;
                        case END_AND_ANSWER:
                            incomingSecondCallEndAndAnswer();
                            break;
                    }
                } else {
                    displayIncomingCall();
                }
            } else {
                // The outgoing branch. An empty UUID means a new call: the name is refreshed from
                // the directory and any attended-transfer target is recorded. A UUID means this
                // call answers an existing call, which setUpInCall does because the UUID is
                // non-null.
                outgoingCallPauseChars = bParty.getPauseActions();
                if (TextUtils.isEmpty(bParty.getUuid())) {
                    getDisplayName();
                    attendedTransferSipCallId = bParty.getAttendedTransferSipCallId();
                } else {
                    incomingCallUuid = bParty.getUuid();
                }
                if(getVoiceInfo().getNumOngoingCalls() > 0){
                    // hold the last ongoing call
                    sendVoiceRequest(2, getVoiceInfo().getLastOngoingCall().getId());
                }
                outgoingCallBy = bParty.getCallBy();
                // An attended-transfer leg whose original call has already ended has nothing to
                // complete, so the screen closes without dialing.
                if(attendedTransferSipCallId != null && getVoiceInfo().getNumOngoingCalls() == 0) {
                    toastShortAndFinish(getString(R.string.voice_call_transfer_call_ended));
                    log.info("Finishing this attended call because transfer call ended");
                } else {
                    setUpInCall();
                }
            }
        }
        // setContentView comes after the call branches have already added their fragments to
        // R.id.fragment_container; keep that order in mind when moving either step.
        setContentView(R.layout.activity_voice);
        canDisplayLockScreen = false;

        disableScreenLock();
    }

    /**
     * Listens for headset link changes, adapter state and SCO audio state; onDestroy unregisters
     * the receiver.
     */
    private void registerBluetoothReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(BluetoothDevice.ACTION_ACL_CONNECTED);
        filter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
        filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        filter.addAction(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED);
        bluetoothReceiver = new BluetoothReceiver();
        registerReceiver(bluetoothReceiver, filter);
    }

    private void displayIncomingCall(){
        // Records whether the app was in the background, registers for notification-stopped
        // events, and adds the incoming fragment synchronously with executePendingTransactions, so
        // incomingCallFragment is in place before the wake lock is taken. setUpInCall releases
        // that wake lock on answer.
        isIncomingCallFromBackground = getSytetixApp().isBackgrounded();
        getSytetixApp().getIncomingCallNotifSvc().registerListener(this);
        Bundle bundle = new Bundle();
        bundle.putSerializable("bParty",  bParty);
        incomingCallFragment = new IncomingCallFragment();
        incomingCallFragment.setArguments(bundle);
        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        transaction.add(R.id.fragment_container, incomingCallFragment);
        transaction.commit();
        getFragmentManager().executePendingTransactions();
        callHelper.acquireWakeLock(this);
    }

    private void setUpInCall(){
        // A non-null UUID answers the incoming call; otherwise an outgoing call is placed. Both
        // use the other party's call-by number.
        String bPartyPhoneNum = bParty.getCallByNumber();

        if (bParty.getUuid() != null) {
            // answering incoming call
            getProxy().voiceAnswerIncomingCall(bPartyPhoneNum, bParty.getUuid(), bParty.getDisplayName());
            log.info(getLogId() + "Accepted incoming call from: " + bParty.getDisplayName() + " (" + bPartyPhoneNum + ") uuid: " + bParty.getUuid());
        } else {
            // initiating outgoing call
            getProxy().voiceMakeOutgoingCall(bPartyPhoneNum, bParty.getDisplayName());
            log.info(getLogId() + "OUTGOING PHONE to " + bParty.getCallByType() + ":" + bPartyPhoneNum);
        }

        callStartTime = System.currentTimeMillis();
        // Registers this screen as the establishing call's listener in VoiceInfoManager, which
        // then calls back into methods such as voiceModeSet and onMediaActive.
        getVoiceInfo().establishingCall(this, VoiceActivity.this);
        inCallFragment = new InCallFragment();
        Bundle bundle = new Bundle();

        // The directory lookup may replace bParty before its display name goes into the fragment
        // bundle, so the enriched name is the one shown.
        if (bParty.getExtension() != null) {
            DirectoryNode node = getDir().getUpdatedNodeByExtension(bParty.getExtension(), callHelper);
            if (node != null) {
                bParty = new VoiceCallUser(bParty, node);
            }
        }
        bundle.putString("display", bParty.getDisplayName());
        inCallFragment.setArguments(bundle);
        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        // Besides swapping fragments, this branch tears down the incoming state: navigation
        // buttons, notifications, the notification listener and the ringing wake lock. Setting
        // incomingCallFragment to null matters because many methods test it to tell incoming mode
        // from in-call mode.
        if(incomingCallFragment != null) { // we are transitioning from an incoming call
            inCallFragment.setTransitioningFromIncomingCall(true);
            transaction.setCustomAnimations(R.animator.call_fade_in, R.animator.call_fade_out);
            transaction.replace(R.id.fragment_container, inCallFragment);
            transaction.commit();
            getFragmentManager().executePendingTransactions();
            enableNavigationButtons(true);
            SytetixNotification.cancelIncomingCallsNotifications(this);
            AbstractSytetixApplication.getInstance().getIncomingCallNotifSvc().removeListener(this);
            callHelper.releaseWakeLock();
            incomingCallFragment = null;
        } else { // outgoing call
            transaction.add(R.id.fragment_container, inCallFragment);
            transaction.commit();
            getFragmentManager().executePendingTransactions();
        }
        // Starts SCO, takes the in-call wake lock and wifi lock, then listens for other screens'
        // requests. The receiver is registered only here, which matches onDestroy unregistering it
        // only in the non-incoming branch.
        setDeviceForInCall();
        LocalBroadcastManager.getInstance(this).registerReceiver(otherVoiceReceiver, new IntentFilter("com.sytetix.library.VoiceReqs"));
    }

    @Override
    public String getDisplayName(){

        updateBPartyUsingExtension(bParty);

        return bParty.getDisplayName();
    }

    private void updateBPartyUsingExtension(DirectoryNode bParty)
    {
        // Check in directory
        DirectoryCacheMessageHandler dir = getDir();
        String extension = bParty.getExtension();
        if (dir != null && !StringUtil.isNullOrEmpty(extension)) {
                DirectoryNode extNode = dir.getUpdatedNodeByExtension(extension, callHelper);
            if (extNode != null && !StringUtil.isNullOrEmpty(extNode.getDisplayName())) {
                bParty.setDisplayName(extNode.getDisplayName());
                bParty.setObjId(extNode.getObjId());
            }
        }
    }

    @Override
    protected void onDestroy(){
        log.info(getLogId() + "onDestroy()");
        cancelDurationTimer();
        super.onDestroy();

        if(bluetoothController != null && isBluetoothScoActivated){
            bluetoothController.stopBluetoothSco();
        }

        if(bluetoothReceiver != null){
            unregisterReceiver(bluetoothReceiver);
        }

        resetDeviceOnCallEnd();
        if(sensorManager != null) {
            sensorManager.unregisterListener(callHelper);
        }

        if(callErrorToneGenerator != null){
            callErrorToneGenerator.release();
        }

        if(soundManager != null){
            stopBSideConnectionLossTimer();
            soundManager.release();
        }

        // On a screen still showing an incoming call, only the notification listener and
        // notifications are cleaned up. Otherwise the request receiver is removed, and if no call
        // remains the pin lock timer is started in the background and the speaker is turned off.
        if(incomingCallFragment != null){
            AbstractSytetixApplication.getInstance().getIncomingCallNotifSvc().removeListener(this);
            SytetixNotification.cancelIncomingCallsNotifications(this);
        } else {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(otherVoiceReceiver);
            if (!getVoiceInfo().callOngoing()) {
                if (getSytetixApp().isBackgrounded()) {
                    getSytetixApp().startPinLockTimer();
                }

                enableSpeakerPhone(false);
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.phone_dialer, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // The settings item is consumed without further action.
        if (id == R.id.action_settings) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected Class<? extends AbstractSytetixActivity> getNextActivity(String trigger) {
    switch (trigger) {
        case "dialer.trigger":
            return PhoneDialerActivity.class;
        case "call.metrics.trigger":
            return CallQualityActivity.class;
        default:
            throw new RuntimeException("Unsupported activity change trigger: " + trigger);
        }
    }

    private void sendVoiceRequest(int message, String callId) {
        // Message type 1 marks a bitmask request that the screen owning callId acts on. Values
        // used here are 1 hang up, 2 hold and 32 (0x20) bring to front.
        Intent intent = new Intent("com.sytetix.library.VoiceReqs");
        intent.putExtra("voiceDstId", callId);
        intent.putExtra("voiceMsgType", 1);
        intent.putExtra("voiceReq", message);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    private void finishCall(String reason) {
        // The screen finishes first, then its UI is reset, the reason is shown, focus passes to
        // the transferred or another ongoing call, and VoiceInfoManager is told how the call
        // ended.
        log.info(getLogId() + "Finishing call for " + reason);
        if (!isFinishing()) {
            finish();
            AnimationHelper.animateFadeIn(this);
        }
        cancelDurationTimer();
        if (inCallFragment != null) {
            inCallFragment.unHighlightControlButtons();
        }

        toastShort(reason);

        // After ending a call, end this transfer or bring the transferred or other ongoing call to the front
        if(getVoiceInfo().transferringCall() ) {
            if( getVoiceInfo().getTransferredCall().equals(sipCallId)) {
                getVoiceInfo().endCallTransfer();
            } else {
                sendVoiceRequest(32, getVoiceInfo().getTransferredCall().getId());
            }
        } else if(getVoiceInfo().getNumOngoingCalls() > 1 && getSytetixApp().getCurrentActivity().getClass().equals(getClass())) {
            sendVoiceRequest(32, getOtherCallId());
        }

        Context applicationContext = super.getApplicationContext();

        if(sipCallId != null){
            // Reporting the rescue as failed first sets callRescueStartTime to zero, so the
            // success report inside stopConnectionLossTimer has no effect for a call that ends
            // mid-rescue.
            analyticsTrackCallRescue(false);
            stopConnectionLossTimer();
            stopBSideConnectionLossTimer();
            // An established call is reported as finished; one that never got established is
            // reported as an establishment error with the other party's details.
            if(callOngoing) {
                getVoiceInfo().callFinished(applicationContext, sipCallId);
            } else {
                getVoiceInfo().errorEstablishingCall(applicationContext, sipCallId, new BPartyInfo(bParty));
            }
        } else {
            // Without a call id, an outgoing call still being set up is cancelled; otherwise only
            // the audio mode is reset.
            if(getVoiceInfo().establishingOutgoingCall()){
                getVoiceInfo().outgoingCallCancelled(applicationContext, bParty, bParty.getUuid());
            } else {
                getVoiceInfo().resetAudioModeIfNecessary(applicationContext);
            }
        }

        isPlayingRecoveryTimeoutAudio = false;
        enablingStreamUpdatesTimer.removeCallbacks(enablingStreamUpdatesRun);
        resetMicrophoneMuteOnLastCall();
    }

    @Override
    protected void onPause(){
        super.onPause();
        isVisible = false;

        // In the case of an incoming call, we don't allow the user to do anything else until they accept or reject the call
        if (incomingCallFragment != null) {
            enableNavigationButtons(true);
        } else {
            // Remember calls put on hold
            if(sipCallId != null && !isFinishing()){
                getVoiceInfo().setBackgroundedCallId(sipCallId.getId());
            }
        }
        // Stops B-side loss handling and its sound while an incoming call is being shown.
        if(getVoiceInfo().displayingIncomingCall()){
            stopBSideConnectionLossTimer();
        }
    }

    @Override
    protected void onStop(){
        super.onStop();
        isIncomingCallFromBackground = false;
        // Cancels any pending media transition timeout so it cannot fire while the screen is
        // stopped.
        stopMediaTransitionTimeout();
    }

    private void hangupCall(){
        // With a call id, the hang-up waits for the final stats, which VR_CALL_STATS sends before
        // hanging up. Without one nothing is connected yet, so the screen finishes at once.
        if(sipCallId != null) {
            log.info(getLogId() + "Hanging up started call " + sipCallId.getUuid());
            // Wait for final call stats before hanging up
            statsRequestedOnHangUp = true;
            getProxy().voiceRequestCallStats(sipCallId);
        } else {
            log.info("Finishing early call");
            finishCall(getString(R.string.voice_call_finished));
        }
    }

    private void enableMicrophoneMute(boolean mute) {
        // The mute button is always updated, but AudioManager is called only when the device state
        // differs. This needs inCallFragment to exist.
        inCallFragment.selectMuteButton(mute);
        boolean microphoneMute = audioManager.isMicrophoneMute();

        if(mute == microphoneMute) {
            return;
        }

        audioManager.setMicrophoneMute(mute);
    }

    private void resetMicrophoneMuteOnLastCall() {
        // Mute is device-wide AudioManager state that any other ongoing call shares, so it is
        // cleared only when no call remains.
        if(getVoiceInfo().getNumOngoingCalls() == 0) {
            enableMicrophoneMute(false);
        }
    }

    private void showTransferOptions() {
        // The menu is opened with the other party's extension.
        callTransferMenu = CallTransferMenuFragment.newInstance(bParty.getExtension());
        callTransferMenu.show(getFragmentManager(), getString(R.string.voice_transfer_menu_tag));
    }

    public void hideTransferOptions() {
        // Requires showTransferOptions to have created callTransferMenu; it also clears the
        // transfer button's selected state.
        transferButtonEnabled = false;
        inCallFragment.selectTransferButton(transferButtonEnabled);
        callTransferMenu.dismiss();
    }
    
    @Override
    public void transferCall(SIPCallId transferredCallId) {
        // After the base transfer, the complete-transfer button is hidden.
        super.transferCall(transferredCallId);
        inCallFragment.showCompleteTransferButton(false);
    }
    
    @Override
    public boolean onSpeakerButtonClicked() {
        if(isMc40InitialButtonsDelay()) {
            return false;
        }
        log.info(getLogId() + "Speaker button clicked");
        if (bluetoothController.isBluetoothHeadsetConnected() && bluetoothController.isBluetoothScoOn()) {
            bluetoothController.toggleBluetooth();
            // ensure proper voice info settings
            enableSpeakerPhone(true);
        } else if (!bluetoothController.isBluetoothHeadsetConnected()) {
            enableSpeakerPhone(!audioManager.isSpeakerphoneOn());
        } else {
            enableSpeakerPhone(true);
        }
        return audioManager.isSpeakerphoneOn();
    }
    
    @Override
    public void onPhoneButtonClicked() {
        if(isMc40InitialButtonsDelay()) {
            return;
        }
        log.info(getLogId() + "Phone button clicked");
        if (bluetoothController.isBluetoothScoOn()) {
            bluetoothController.toggleBluetooth();
        } else if(audioManager.isSpeakerphoneOn()) {
            enableSpeakerPhone(!audioManager.isSpeakerphoneOn());
        }
    }
    
    @Override
    public void onBluetoothButtonClicked() {
        if(isMc40InitialButtonsDelay()) {
            return;
        }
        log.info(getLogId() + "Bluetooth button clicked");
        if (!bluetoothController.isBluetoothScoOn()) {
            if(!bluetoothController.isBluetoothScoStarted()) {
                bluetoothController.startBluetoothSco();
            } else {
                bluetoothController.toggleBluetooth();
            }
        }
    }
    
    @Override
    public boolean onMuteButtonClicked() {
        if(isMc40InitialButtonsDelay()) {
            return false;
        }

        log.info(getLogId() + "Mute Button clicked");
        enableMicrophoneMute(!audioManager.isMicrophoneMute());
        return true;
    }
    
    @Override
    public boolean onSwapButtonClicked() {
        log.info(getLogId() + "Swap button clicked");

        callMediaManager.setMediaOnHold();
        bringVoiceActivityToFront(getOtherCallId());
        stopBSideConnectionLossTimer();
        moveTaskToBack(true);
        return false;
    }
    
    @Override
    public void onHoldButtonClicked() {
        if(isMc40InitialButtonsDelay()) {
            return;
        }
        log.info(getLogId() + "Hold button clicked");
        callMediaManager.holdToggle();
    }
    
    @Override
    public boolean onTransferButtonClicked() {

        transferWasClicked = true;

        displayingPinLock = displayPinLockIfAvailable();

        if (!displayingPinLock) {
            if (isMc40InitialButtonsDelay()) {
                return false;
            }

            log.info(getLogId() + "Transfer button clicked");

            transferButtonEnabled = !transferButtonEnabled;
            if (getVoiceInfo().transferringCall()) {
                transferCall(sipCallId);
            } else if (transferButtonEnabled) {
                showTransferOptions();
            }
        }

        transferWasClicked = false;

        return transferButtonEnabled;
    }

    @Override
    public void onSwitchToHomeButtonClicked() {
        if (isMc40InitialButtonsDelay()) {
            return;
        }
        cancelInterAppActionsAndResetParentsSettings();

        getSytetixApp().bringNextActivityToFront(VoiceActivity.class);
        getVoiceInfo().setBackgroundedCallId(sipCallId.getId());
    }

    @Override
    public void onKeypadToggleClicked() {
        if (isMc40InitialButtonsDelay()) {
            return;
        }
        inCallFragment.switchDisplayType();
    }

    @Override
    public void onStartMetricsButtonClicked() {
        // Metrics open only for an established call; after a location permission denial they open
        // without that check.
        if (callOngoing) {
            startNextActivity("call.metrics.trigger", sipCallId);
        }
    }

    @Override
    public void onLocationPermissionDenied() {
        // still able to run metrics if fine location permission wasn't granted - just without wifi location
        startNextActivity("call.metrics.trigger", sipCallId);
    }

    @Override
    public void sendDtmf(DTMF code) {
        getProxy().voiceSendDTMF(sipCallId, code);
    }

    @Override
    public boolean shouldShowSwapButton() {
        return getVoiceInfo().getNumOngoingCalls() > 1;
    }

    @Override
    public boolean onHangupButtonClicked() {
        if(isMc40InitialButtonsDelay()) {
            return false;
        }
        log.info(getLogId() + "Hang up button clicked");
        analyticsTrackCallRescue(false); // a hang up always counts as an unsuccessful call rescue

        if(sipCallId != null) {
            hangupCall();
            return false;
        } else {
            log.warning(getLogId() + "Call information are empty ignore end call");
            return true;
        }
    }

    private void analyticsTrackCallRescue(boolean isSuccessfulRecovery){
        // Does nothing unless a rescue is in progress. The duration uses integer seconds: a rescue
        // that began 12,345 ms ago is reported as "12". Resetting the start time makes later calls
        // no-ops.
        if(callRescueStartTime <= 0){
            return;
        }

        Properties properties = new Properties();
        properties.put("callRescueDuration", String.valueOf((System.currentTimeMillis() - callRescueStartTime) / 1000));
        properties.put("callRescueSuccessful", String.valueOf(isSuccessfulRecovery));
        if(sipCallId != null && sipCallId.getUuid() != null) {
            properties.put("callGUID", sipCallId.getUuid());
        }
        AnalyticsUtil.trackEvent("Call Rescue", properties);

        callRescueStartTime = 0;
    }

    private void startCallTransfer() {
        // Make sure this call goes to hold and stays held when moving to next screen
        getVoiceInfo().setBackgroundedCallId(sipCallId.getId());
        callMediaManager.requestHold();
        hideTransferOptions();
    }

    public void startAttendedCallTransfer() {
        // Holds this call and hides the menu, then registers an attended transfer for the other
        // party's extension; the ByUser and ByKeypad variants then open the transfer navigation
        // screen or the dialer.
        startCallTransfer();
        getVoiceInfo().startCallTransfer(sipCallId, VoiceInfoManager.TransferType.ATTENDED_TRANSFER, bParty.getExtension());
    }

    public void startAttendedCallTransferByUser() {
        startAttendedCallTransfer();
        startActivity(new Intent(this, SytetixTransferNavigationActivity.class));
    }

    public void startAttendedCallTransferByKeypdad() {
        startAttendedCallTransfer();
        startNextActivity("dialer.trigger");
    }
    
    public void startBlindCallTransfer() {
        // Same as the attended path but registers a blind transfer.
        startCallTransfer();
        getVoiceInfo().startCallTransfer(sipCallId, VoiceInfoManager.TransferType.BLIND_TRANSFER, bParty.getExtension());
    }

    public void startBlindCallTransferByUser() {
        startBlindCallTransfer();
        startActivity(new Intent(this, SytetixTransferNavigationActivity.class));
    }

    public void startBlindCallTransferByKeypad() {
        startBlindCallTransfer();
        startNextActivity("dialer.trigger");
    }
    
    public void cancelTransfer() {
        // Resumes only if the menu's opening put the call on hold or a hold is in progress.
        hideTransferOptions();
        if (callMediaManager.isMediaOnHoldOrHolding()) {
            callMediaManager.resumeCall();
        }
    }

    private String getOtherCallId() {
        // Returns an empty string instead of null when there is no other call.
        SIPCallId id = getVoiceInfo().getOtherOngoingCallId(sipCallId);
        return id == null ? "" : id.getId();
    }

    private void enableSpeakerPhone(boolean isOn) {
        audioManager.setSpeakerphoneOn(isOn);
    }

    private synchronized void displayDuration() {
        // Synchronized with the timer's guard so only one timer is created. It records the time
        // from setup to media, then ticks every second on the Timer thread and posts each tick to
        // the UI thread.
        log.info(getLogId() + "Start displaying call duration");
        if(durationDisplayTimer == null) {                         //Start timer for Call duration here
            long callTimeStart = System.currentTimeMillis();
            timeToConnect = callTimeStart - callStartTime;         //Update call-initiation to call established time

            durationDisplayTimer = new Timer();
            durationDisplayTimer.scheduleAtFixedRate(new TimerTask() {
                @Override
                public void run() {
                    runOnUiThread(displayDurationRunnable);
                }
            }, 0, 1000);
        }
    }

    /**
     * Elapsed-time counters that displayDurationRunnable advances, touched only on the UI thread.
     */
    private int seconds = 0, minutes = 0, hours = 0;

    public Runnable displayDurationRunnable = new Runnable() {
        public void run() {
            // Before the first tick, if the stream has already dropped, the counter stays at zero
            // and only the waiting state is shown.
            if(!inCommunication && seconds == 0 && minutes == 0 && hours == 0){
                // waiting for reconnect just after call stream dropped, so not updating duration yet
                inCallFragment.showWaitingForReconnection();
                return;
            }

            // Rolls seconds into minutes and minutes into hours. From 00:59:59 the next tick makes
            // seconds 60, so seconds reset and minutes become 60, which resets them and gives
            // "01:00:00".
            seconds++;
            if(seconds == 60) {
                seconds = 0;
                minutes++;
                if(minutes == 60) {
                    minutes = 0;
                    hours++;
                }
            }

            if(inCommunication) {
                inCallFragment.showCallDuration(String.format("%02d:%02d:%02d", hours, minutes, seconds));
            } else {
                inCallFragment.showWaitingForReconnection();
            }
        }
    };

    private void enableHoldButton(){
        // The selected state always follows the hold status. The button is enabled only for an
        // established call whose media is active or held; this method never disables it.
        inCallFragment.selectHoldButton(callMediaManager.isMediaOnHold());
        if((callMediaManager.isMediaActive() || callMediaManager.isMediaOnHold()) && callOngoing){
            inCallFragment.enableHoldButton(true);
        }
    }

    private void checkToEnableSwapCallButton() {
        // Works only when this screen is in the foreground with an in-call fragment, and enables
        // swap only when the other call is on hold; it never disables the button.
        if(!amIInForeground() || inCallFragment == null) {
            return;
        }

        SIPCallId otherCallId = getVoiceInfo().getOtherOngoingCallId(sipCallId);
        if(otherCallId != null){
            MediaStatusStateMachine sm = getVoiceInfo().getStateMachineForCall(otherCallId);
            if(sm != null && sm.isOnHold()){
                inCallFragment.enableSwapCallsButton(true);
            }
        }
    }

    private void notifyConnectionLoss() {
        // Handles a local (A-side) loss: it stops B-side handling, marks the rescue in diagnostics
        // and analytics, and plays the loss sound unless an incoming call is showing. Passing this
        // as the completion listener makes onCompletion loop the rescue music afterwards.
        log.info(getLogId() + "notifyConnectionLoss");
        stopBSideConnectionLossTimer();
        getSytetixApp().getDiagnosticCode().setInCallRescue(true);

        callRescueStartTime = System.currentTimeMillis();

        inCommunication = false;

        if(incomingCallFragment == null) {
            soundManager.play(R.raw.aside_connection_loss, this);
        }

        connectionLossTimeoutRun = new Runnable() {
            @Override
            public void run() {
                notifyConnectionLossTimeout();
            }
        };
        // The timeout comes from shared preferences; stopConnectionLossTimer removes it when wifi
        // returns.
        connectionLossTimer.postDelayed(connectionLossTimeoutRun, super.getSharedPrefs().getRtpLossTimeout());
    }

    private void notifyConnectionLossTimeout() {
        // Setting this flag before the timeout sound makes onCompletion hang up and finish once
        // the sound ends.
        isPlayingRecoveryTimeoutAudio = true;

        if (incomingCallFragment == null) {
            soundManager.play(R.raw.connection_loss_timeout, this);
        }

        // mark event as unsuccessful call recovery
        analyticsTrackCallRescue(false);
    }

    private void notifyBSideConnectionLoss(){
        // The other side's silence is expected while this side holds or is requesting hold, so no
        // loss is announced then.
        if(callMediaManager.isMediaOnHoldOrHolding()){
            log.info(getLogId() + "B side connection loss timeout but this side is requesting or on hold so not playing lost audio message");
            return;
        }
        log.info(getLogId() + "notifyBSideConnectionLoss");

        getSytetixApp().getDiagnosticCode().setInCallRescue(true);

        callRescueStartTime = System.currentTimeMillis();

        soundManager.play(R.raw.bside_connection_loss, this);

        inCommunication = false;

        // If the stream does not return within the preference timeout, the timeout sound plays and
        // its completion ends the call.
        bSideConnectionLossTimeoutRun = new Runnable(){
            @Override
            public void run() {
                notifyBSideConnectionLossTimeout();
            }
        };
        bSideConnectionLossTimer.postDelayed(bSideConnectionLossTimeoutRun, getSharedPrefs().getRtpLossTimeout());
    }

    private void notifyBSideConnectionLossTimeout(){
        getSytetixApp().getDiagnosticCode().setInCallRescue(false);
        isPlayingRecoveryTimeoutAudio = true;
        soundManager.play(R.raw.connection_loss_timeout, this); // play recover timeout sound after b side connection loss fails to recover
    }

    private void stopConnectionLossTimer() {
        // Removing callbacks with a null runnable, before any loss, is harmless. Any running
        // rescue is recorded as successful.
        soundManager.stopPlaying(); // stop recovering audio
        connectionLossTimer.removeCallbacks(connectionLossTimeoutRun);

        getSytetixApp().getDiagnosticCode().setInCallRescue(false);

        // mark event as successful call recovery
        analyticsTrackCallRescue(true);

    }

    private void stopBSideConnectionLossTimer(){
        getSytetixApp().getDiagnosticCode().setInCallRescue(false);

        soundManager.stopPlaying();
        // Removes both the pending loss detection and the loss timeout, so a stream that returns
        // in either phase cancels everything.
        bSideConnectionLossTimer.removeCallbacks(bSideRealConnectionLossRun);
        bSideConnectionLossTimer.removeCallbacks(bSideConnectionLossTimeoutRun);
    }

    @Override
    public void handleVapMessage(int msgType, Object msgObj) {
        // Voice responses are handled only once the in-call fragment exists, because processing
        // them updates it.
        if(msgType == 401) { // voice response
        if(inCallFragment == null) {
            return;
        }
        VoiceResponse voiceResponse = (VoiceResponse)msgObj;
        RespType respType = voiceResponse.getRespType();
            // This screen claims the first started or error response whose id is not the last
            // ongoing call, so responses for a call that was already running are never taken. A
            // claim made while hidden is stored as backgrounded unless another id already is.
            if (sipCallId == null && voiceResponse.getCallId() != null
                    && ((RespType.VR_CALL_STARTED == respType) || (RespType.VR_CALL_ERROR == respType))
                    && !voiceResponse.getCallId().equals(getVoiceInfo().getLastOngoingCall())) {
                sipCallId = voiceResponse.getCallId();
                log.info(getLogId() + "Assigning this call to " + sipCallId.getId());
                if (!isVisible && getVoiceInfo().getBackgroundedCallId() == null) {
                    getVoiceInfo().setBackgroundedCallId(sipCallId.getId());
                }
            }
            if(sipCallId != null && attendedTransferSipCallId!= null && attendedTransferSipCallId.equals(voiceResponse.getCallId()) && respType == RespType.VR_CALL_TRANSFERRED){
                // Transfer call cancelled so not listening anymore for it and dismiss dialog if it's here
                if(transferCallHungUpDialog != null) {
                    transferCallHungUpDialog.dismiss();
                    transferCallHungUpDialog = null;
                }
            }
            // After the claim, any response for another call, or with a null id, is discarded.
            if (sipCallId == null || (sipCallId != null &&  !sipCallId.equals(voiceResponse.getCallId()))) {
                SIPCallId callId = voiceResponse.getCallId();
                log.fine(getLogId() + "Discarding voice response with Call-ID " + ((null != callId) ? voiceResponse.getCallId().getId() : null));
                return;
            }
        if(isFinishing()) {
            log.fine(getLogId() + "Voice response received while finishing: " + respType);
            // A call that reports started after this screen began finishing is hung up again so it
            // does not stay connected without a screen.
            if(RespType.VR_CALL_STARTED == respType) {
                log.info(getLogId() + "Hanging up again for response " + respType);
                getProxy().voiceHangCall(voiceResponse.getCallId());
            }
            return;
        }
        processVoiceResponse(voiceResponse);
        } else if(msgType == 407 && !isFinishing()) { // call cancel notification
            CallCancelNotification callCancelledNotification = (CallCancelNotification)msgObj;

            // Incoming call cancelled or we just ended an outgoing call
            if( (incomingCallUuid != null && callCancelledNotification.getCaller_uuid().equalsIgnoreCase(incomingCallUuid)) ||
                    (sipCallId != null && callCancelledNotification.getCaller_uuid().equalsIgnoreCase(sipCallId.getUuid()))) {
                callHelper.onCallCancelled(callCancelledNotification);
            }
        } else {
            super.handleVapMessage(msgType, msgObj);
        }
    }

    private void cancelInterAppActionsAndResetParentsSettings() {
        // if initiated from inter-app actions, reset the parent's success action
        if(getInterAppActionInfo() != null) {
            ActionSettings actionSettings = getSytetixApp().getNavigationActionSettings();
            if (actionSettings != null) {
                actionSettings.setXSuccess(null);
            }
        }
    }

    private void processVoiceResponse(VoiceResponse voiceResponse) {
        RespType respType = voiceResponse.getRespType();
        log.info(getLogId() + respType);
        switch(respType) {
        case VR_CALL_ERROR:
            // A null error code ends the call at once. A media-update error during a hold or
            // resume transition of an established call only shows a toast and the call continues.
            // Any other error plays a tone and ends the call after a delay. Media-update errors
            // outside a transition are ignored.
            if(voiceResponse.getErrorCode() == null) {
                finishCall(getString(R.string.voice_call_error));
            } else if(voiceResponse.isMediaUpdateError() && callOngoing && callMediaManager.isInTransition()) {
                handleMediaStatusTransitionError(voiceResponse.getErrorCode(), voiceResponse.isMediaTimeoutError());
            } else if(!voiceResponse.isMediaUpdateError()) {
                if(voiceResponse.getErrorCode().intValue() == SIPStatus.SIP_MAKE_CALL_ERROR.getCode()) {
                    getVoiceInfo().errorEstablishingCall(getApplicationContext(), sipCallId, new BPartyInfo(bParty));
                }
                callErrorToneGenerator = new ToneGenerator(AudioManager.STREAM_VOICE_CALL, 90);
                callErrorToneGenerator.startTone(ToneGenerator.TONE_CDMA_ALERT_CALL_GUARD);

                String errorMsg = voiceResponse.getErrorStatus();
                // For example, a 480 on an incoming call shows the alarm-request-ended text, and a
                // 603 before establishment shows the temporarily-unavailable text; any other case
                // keeps the server's error status.
                if(incomingCallUuid != null && voiceResponse.getErrorCode() == SIP_ERROR_TEMPORARILY_UNAVAILABLE) {
                    // error code 480 on an incoming call means the alarm call request has ended
                    errorMsg = getString(R.string.voice_alarm_call_request_ended);
                } else if(!callOngoing && voiceResponse.getErrorCode() == SIP_ERROR_PBX_DECLINE) {
                    errorMsg = getString(R.string.voice_temporarily_unavailable);
                }
                // let receiver hear error tone before informing user by
                // delaying following operation
                statusChangedHandler.postDelayed(new FinishCallAfterError(errorMsg), TONE_3_BEEP_DURATION_MILLIS);
                cancelInterAppActionsAndResetParentsSettings();
            }
            break;
        case VR_CALL_ESTABLISHED:
            // Handled only once per call. During a transfer this leg offers completion; otherwise
            // a second ongoing call shows the swap button.
            if(callOngoing) return;
            enableMicrophoneMute(false);
            callOngoing = true;
            if(callStartTime == 0){
                callStartTime = System.currentTimeMillis();
            }
            if(getVoiceInfo().transferringCall()){
                inCallFragment.showCompleteTransferButton(true);
                transferButtonEnabled = true;
            }else if(getVoiceInfo().getOtherOngoingCallId(sipCallId) != null){
                inCallFragment.showSwapCallsButton(true);
                checkToEnableSwapCallButton();
            }
            getVoiceInfo().callEstablished(getApplicationContext(), bParty, sipCallId, bParty.getUuid());

            // enable stream status updates after a guard time
            enablingStreamUpdatesTimer.postDelayed(enablingStreamUpdatesRun, STREAM_UPDATES_GUARD_TIME);
            // When calling a phone number with an extension, dial the extension after the pause characters
            if(LangUtil.safeEquals(outgoingCallBy, CallByField.CALL_BY_PHONE)
                    && bParty.getExtension() != null
                    && bParty.getPhoneNum() != null
                    && !bParty.getPhoneNum().equals(bParty.getExtension()) && !TextUtils.isEmpty(outgoingCallPauseChars)){
                // ';' is a hard pause that needs the user's confirmation

                if(outgoingCallPauseChars.contains(";")){
                    if(outgoingCallPauseChars.startsWith(";")) {
                        showHardPauseDialog();
                    } else {
                        int index = outgoingCallPauseChars.indexOf(";");
                        String partialPhoneNumber = outgoingCallPauseChars.substring(0, index);
                        dialPhoneExtHandler.postDelayed(new SoftPauseRunnable(partialPhoneNumber), SOFT_PAUSE_TIME * outgoingCallPauseChars.indexOf(";"));
                    }
                }else{
                    dialPhoneExtHandler.postDelayed(new SoftPauseRunnable(""), SOFT_PAUSE_TIME * outgoingCallPauseChars.length());
                }
            }

            break;
        case VR_CALL_HANG_UP:
            // Only react to this response if we know we are hanging up this call
            if(sipCallId != null && voiceResponse.getCallId() != null
                    && sipCallId.getId().equals(voiceResponse.getCallId().getId())){
                finishCall(getString(R.string.voice_call_finished));
            }
            break;
        case VR_CALL_RINGING:
            // Ringing makes hang-up available even during the delay after onResume.
            inCallFragment.enableHangupButton(true);
            inCallFragment.showRinging();
            break;
        case VR_CALL_EARLY_MEDIA:
            // Early media enables hang-up only on an answered incoming call, which has a UUID.
            if (bParty.getUuid() != null) {
                inCallFragment.enableHangupButton(true);
            }
            break;
        case VR_CALL_STARTED:
            // Starts the media state machine for the claimed id; for outgoing calls
            // VoiceInfoManager is told the call started.
            callMediaManager.start(sipCallId);
            if(bParty.getUuid() == null) {
                getVoiceInfo().outgoingCallStarted(sipCallId);
                if(!isVisible && getVoiceInfo().getBackgroundedCallId() == null){
                    // Remember backgrounded calls in case user doesn't wait for media active to put call on hold
                    getVoiceInfo().setBackgroundedCallId(sipCallId.getId());
                }
            }
            SytetixOneApplication.getInstance().hideIncomingCallOverlay();
            break;
        case VR_DTMF_RECEIVED:
            DTMFTonePlayer.playDTMFTone(voiceResponse.getDtmfId());
            break;
        case VR_CALL_TRANSFERRED:
            finishCall(getString(R.string.voice_call_transferred));
            break;
        case VR_CALL_TRANSFER_ERROR:
            toastShort(getString(R.string.voice_call_transfer_error));
            // Resets the transfer state and enables the button so the user can try again, then
            // brings this screen forward.
            transferButtonEnabled = false;
            inCallFragment.enableTransferButton(true);
            bringMeToFront();
            break;
        case VR_CALL_STREAM_DOWN:
            // Acts only on an up-to-down change. When wifi is on, the other side is suspected, and
            // the loss is announced only if the stream stays down for the detection interval. With
            // wifi off the A-side path already covers it.
            if(streamUp){
                streamUp = false;
                if(wifiOn) {
                    bSideRealConnectionLossRun = new Runnable(){
                        @Override
                        public void run() {
                            notifyBSideConnectionLoss();
                        }
                    };
                    bSideConnectionLossTimer.postDelayed(bSideRealConnectionLossRun, getSharedPrefs().getRtpDetectLossTimer());
                }
            }
            break;
        case VR_CALL_STREAM_UP:
            // A return after a drop cancels both B-side phases and counts as a successful rescue.
            inCommunication = true;
            if(!streamUp){
                streamUp = true;
                stopBSideConnectionLossTimer();
                // since the stream went down and came back up indicates that this is an actual call recovery, success!
                analyticsTrackCallRescue(true);
            }
            break;
        case VR_CALLER_ID_UPDATE:
            // The display number goes into both the phone number and the extension, so the
            // directory lookup by extension can then replace the name and object id before the
            // transfer is recorded.
            bParty.setDisplayName(voiceResponse.getDisplayName());
            bParty.setPhoneNum(voiceResponse.getDisplayNumber());
            bParty.setExtension(voiceResponse.getDisplayNumber());
            updateBPartyUsingExtension(bParty);
            VoiceInfoManager.getInstance().callTransferred(sipCallId, new BPartyInfo(bParty), voiceResponse.getNewCallUuid());
            inCallFragment.updateDisplay(bParty.getDisplayName());
            break;
        case VR_CALL_UUID_UPDATED:
            bParty.setUuid(voiceResponse.getCallId().getUuid());
            break;
        case VR_CALL_STATS:
            // Stats are ignored while the call quality screen is current, including the deferred
            // hang-up step below.
            if(getSytetixApp().getCurrentActivity().getClass().equals(CallQualityActivity.class)) {
                break;
            }
            VoiceCallStats callStats = voiceResponse.getCallStats();
            callStats.setUuid(bParty.getUuid());
            callStats.setDuration(getVoiceInfo().getOngoingCallDuration(sipCallId));

            WifiInfo wifiInfo = ((WifiManager)getApplicationContext().getSystemService(Context.WIFI_SERVICE)).getConnectionInfo();
            callStats.setWifi(new SytetixWifiInfo(wifiInfo.getSSID(), wifiInfo.getBSSID(), wifiInfo.getRssi()));
            callStats.setMediaActiveTime(getVoiceInfo().getOngoingMediaActiveTime(sipCallId));

            log.info(getLogId() + "CALL METRICS: " + jsonUtil.getJsonStringFromClass(callStats));

            // This completes a hang-up that hangupCall started.
            if(statsRequestedOnHangUp) {
                getProxy().voiceHangCall(sipCallId);
                finishCall(getString(R.string.voice_call_finished));
            }
            break;
        case VR_CALL_RESUMED:
            // Passes the resume to the state machine of the call named in the response, which need
            // not be this screen's call.
            MediaStatusStateMachine sm = getVoiceInfo().getStateMachineForCall(voiceResponse.getCallId());
            if(sm != null){
                sm.mediaResumed();
            }
        }
    }

    @Override
    public void onBackPressed(){
        // Back does nothing during outgoing setup, during a transfer, or before a call id exists;
        // otherwise the call is marked backgrounded and the task moves back.
        if(getVoiceInfo().establishingOutgoingCall() || getVoiceInfo().transferringCall() || sipCallId == null) {
            return;
        }
        getVoiceInfo().setBackgroundedCallId(sipCallId.getId());
        moveTaskToBack(true);
    }

    @Override
    public void onResume(){
        super.onResume();
        isVisible = true;

        if (incomingCallFragment != null) {
            onIncomingCallVisible();
        } else if (inCallFragment != null) {
            // The hang-up button is enabled only after a short delay on return, unless a ringing
            // or early-media response enables it sooner.
            if(!inCallFragment.isHangupButtonEnabled()) {
                enableHangupButtonHandler.postDelayed(enableHangupButtonRun, HANGUP_BUTTON_ENABLE_DELAY_MILLIS);
            }
            if(sipCallId != null) {
                // Returning to the call that was being transferred ends the transfer.
                if(getVoiceInfo().transferringCall() && getVoiceInfo().getTransferredCall().equals(sipCallId)) {
                    getVoiceInfo().endCallTransfer();
                }

                // The following call will do nothing if media is on hold locally or no longer active
                if(!callMediaManager.resumeCallNotOnUserHold()){
                    // Check to see if we need to swap out calls
                    checkToEnableSwapCallButton();
                }
                // Transfer is offered as completion during a transfer, disabled when two calls
                // exist, and enabled for a single established call.
                if(getVoiceInfo().transferringCall()){
                    inCallFragment.showCompleteTransferButton(true);
                }else if(getVoiceInfo().getNumOngoingCalls() > 1){
                    inCallFragment.enableTransferButton(false);
                } else if(callOngoing){
                    inCallFragment.enableTransferButton(true);
                }
                setCurrentVoiceButton();
                // Re-applying the current device mute state brings the mute button in line with
                // any change made on another screen.
                enableMicrophoneMute(audioManager.isMicrophoneMute());
                if(transferCallHungUpDialog != null && !transferCallHungUpDialog.isAdded()) {
                    transferCallHungUpDialog.show(getFragmentManager(), getString(R.string.voice_call_transfer_user_call_ended));
                }
                // If the stream is still down with wifi on, the rescue music plays again.
                if(!streamUp && wifiOn) {
                    soundManager.play(R.raw.call_rescue_music, null);
                }
            }
        }
        if(sipCallId != null && getVoiceInfo().getBackgroundedCallId() != null && getVoiceInfo().getBackgroundedCallId().equals(sipCallId.getId())){
            // We are in the foreground so no need to remember this call
            getVoiceInfo().setBackgroundedCallId(null);
        }
        // Replays the transfer click that the pin lock interrupted.
        if(displayingPinLock){
            displayingPinLock = false;
            onTransferButtonClicked();
        }

        if(getVoiceInfo().displayingIncomingCall()){
            // A second incoming call shown in the overlay while this screen was away is displayed
            // now unless it is this screen's own call, and the pending overlay is always cleared.
            CallNotification secondCall = SytetixOneApplication.getInstance().getOverlaySecondIncomingCall();
            if(secondCall != null) {
                if(incomingCallUuid == null || !incomingCallUuid.equals(secondCall.getCallerUuid())) {
                    SytetixOneApplication.getInstance().displayIncomingCall(secondCall);
                }
                SytetixOneApplication.getInstance().setOverlaySecondIncomingCall(null);
            }
        }
    }

    public void onIncomingCallVisible() {
        // Navigation is disabled while the user decides, with a delayed re-enable on Spectralink
        // devices.
        isIncomingCallFromBackground = SytetixOneApplication.getInstance().isBackgrounded();

        enableNavigationButtons(false);
        if(SystemUtil.isSpectralink()) {
            ApplicationUtil.enableNavigationButtonsWithDelay(this);
        }

        // True when the incoming call was no longer being displayed when this activity was created
        if(incomingCallCancelled) {
            log.info("Notify user incoming call cancelled and finish");
            setResult(RESULT_OK);
            AnimationHelper.animateFadeIn(this);

            getProxy().releasePreparedCallResources();
            toastShortAndFinish(AbstractSytetixApplication.getInstance().getString(R.string.voice_incoming_call_cancelled));
        }

    }

    private void setCurrentVoiceButton(){
        // Lets the fragment highlight the current audio route from AudioManager.
        if (inCallFragment != null) {
            inCallFragment.setAudioButton(audioManager);
        }
    }

    @Override
    public void toggleWifiConnection(boolean isWifiOn) {
        // Only a change is acted on: losing wifi starts the A-side loss handling, and regaining it
        // stops that handling and counts the rescue as successful.
        if(wifiOn == isWifiOn) return;

        wifiOn = isWifiOn;
        if(!wifiOn) {
            notifyConnectionLoss();
        } else {
            stopConnectionLossTimer();
        }
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // After the timeout sound the call is ended; after any other loss sound the rescue music
        // starts, with no completion listener, so this runs only once per announcement.
        if(isPlayingRecoveryTimeoutAudio) {
            getProxy().voiceHangCall(sipCallId);
            finishCall(getString(R.string.voice_call_retry_after));
        } else {
            soundManager.play(R.raw.call_rescue_music, null);
        }
    }

    @Override
    public void onCallFinished(String callId) {
        log.info(getLogId() + "onCallFinished " + callId);

        if(LangUtil.safeEquals(getVoiceInfo().getBackgroundedCallId(), callId)){
            // Backgrounded call finished elsewhere
            getVoiceInfo().setBackgroundedCallId(null);
        }

        if(getVoiceInfo().getTransferredCall() != null && getVoiceInfo().getTransferredCall().getId().equals(callId)) {
            getVoiceInfo().endCallTransfer();
        }

        if(attendedTransferSipCallId != null) {
            if(attendedTransferSipCallId.getId().equals(callId) && callOngoing) {
                inCallFragment.showCompleteTransferButton(false);
                if(!isFinishing()) {
                    transferCallHungUpDialog = (OneButtonDialogFragment)OneButtonDialogFragment.newInstance(getString(R.string.voice_call_transfer_user_call_ended), getString(R.string.Ok));
                    transferCallHungUpDialog.setListener(this);
                    if(isVisible) {
                        // Only show if activity is visible
                        transferCallHungUpDialog.show(getFragmentManager(), getString(R.string.voice_call_transfer_user_call_ended));
                    }
                }
            }
            // If we're hanging up on transfer call, dismiss dialog
            if(sipCallId != null && sipCallId.getId().equals(callId) && transferCallHungUpDialog != null) {
                transferCallHungUpDialog.dismiss();
                transferCallHungUpDialog = null;
            }
        }
        if(sipCallId == null) {
            return;
        }
        if(sipCallId.getId().equals(callId)) {
            // This call finished
            resetDeviceOnCallEnd();
            resetMicrophoneMuteOnLastCall();

            if(!isFinishing()) {
                finish();
            }
        }

        if(getVoiceInfo().getNumOngoingCalls() == 1){
            inCallFragment.showSwapCallsButton(false);
        }
    }

    @Override
    public void onCallEstablished(String callId) {
        log.fine(getLogId() + "onCallEstablished " + callId);

        if(inCallFragment == null) {
            return;
        }

        // show switch banner when this call is established, unless running in modal mode
        if(sipCallId != null && sipCallId.getId().equals(callId)) {
            ActionSettings settings = getSytetixApp().getNavigationActionSettings();
            if(settings == null || !LangUtil.safeEquals(settings.getMode(), ActionSettings.RunMode.MODAL)) {
                inCallFragment.showSwitchBanner();
            }
        }

        // Nothing more to do while the keypad is showing
        if(inCallFragment.isKeypadShowing()){
            return;
        }

        // If the call just established isn't me, and I'm not transferring call, enable swap button
        if(sipCallId != null && !sipCallId.getId().equals(callId) && !getVoiceInfo().transferringCall()){
            inCallFragment.showSwapCallsButton(true);
        }
    }

    @Override
    public void onMediaActive(SIPCallId callId, boolean sendReInviteForNewAddress) {
        if(sipCallId != null && sipCallId.equals(callId)){
            long timeToHandleGoalState = stopMediaTransitionTimeout();
            if(timeToHandleGoalState != 0l){
                log.info(getLogId() + "Transitioned to media active");
            }
            if(sendReInviteForNewAddress){
                if(callStartTime != 0){
                    log.info(getLogId() + "Media active and audio mode " + audioVoiceMode);
                }
                if(audioVoiceMode) {
                    displayDuration();
                }
                inCallFragment.enableEstablishedCallButtons();
            }
            callMediaManager.onMediaActive();
            if(!callMediaManager.isMediaRequestingHold()){
                // If you're holding, enable button if it was disabled
                enableHoldButton();
                checkToEnableSwapCallButton();
            }
        }
    }

    @Override
    public void requestingHold(SIPCallId callId) {
        if(sipCallId == null || !sipCallId.equals(callId)){
            // We only hold a call we manage
            return;
        }
        getProxy().voiceSetCallOnHold(sipCallId);
        inCallFragment.enableHoldButton(false);
        startMediaTransitionTimeout();
    }

    @Override
    public void onHold(SIPCallId callId){
        if(sipCallId != null && sipCallId.equals(callId)){
            long timeToTransition = stopMediaTransitionTimeout();
            callMediaManager.onHold();
            log.info(getLogId() + "transitioned to hold in " + timeToTransition + " msecs");
            enableHoldButton();
        } else {
            // Check to see if we need to swap out calls
            checkToEnableSwapCallButton();
        }
    }

    @Override
    public void requestingResume(SIPCallId callId){
        if(sipCallId == null || !sipCallId.equals(callId)){
            // We only resume a call we manage
            return;
        }
        log.fine(getLogId() + "requesting resume");
        getProxy().voiceResumeCall(sipCallId);
        inCallFragment.enableHoldButton(false);
        startMediaTransitionTimeout();
    }

    @Override
    public void voiceModeSet() {
        audioVoiceMode = true;
        if(callMediaManager.isMediaActive()) {
            displayDuration();
        }
    }

    @Override
    public boolean canDisplayActiveEventsOnResume() {
        return false;
    }

    @Override
    public void outgoingCallTimedOut(SIPCallId sipCallId) {
        // If call made from a directory node
        if(LangUtil.safeEqualsNotNull(this.sipCallId, sipCallId) && !LangUtil.safeEqualsNotNull(bParty.getObjId().getId(), "-1")
                // silently suppress outgoing call timeouts for non-Vone users
                && !LangUtil.safeEqualsNotNull(outgoingCallBy, CallByField.CALL_BY_PREFERRED)) {
            log.info(getLogId() + "Outgoing call to Vone user timed out.  Ending call to  " + bParty.getObjId().getPrintableIdTag());
            getProxy().voiceHangCall(this.sipCallId);
            finishCall(getString(R.string.voice_outgoing_call_timed_out));
        }
    }

    @Override
    public void onIncomingCallNotificationStopped(String uuid) {
        if(incomingCallFragment != null && uuid.equalsIgnoreCase(bParty.getUuid())) {

            if( !isFinishing()) {
                finish();
                AnimationHelper.animateFadeIn(this);
            }

        }

    }

    @Override
    public void disconnectedFromServer(String errMsg){
        // Navigation is re-enabled whenever the server connection is lost or busy, and disabled
        // again on reconnect only while an incoming call is showing.
        super.disconnectedFromServer(errMsg);
        enableNavigationButtons(true);
    }


    @Override
    public void serverBusy(boolean busy){
        super.serverBusy(busy);
        enableNavigationButtons(true);
    }

    @Override
    public void sessionReestablished(){
        super.sessionReestablished();
        if(incomingCallFragment != null) {
            enableNavigationButtons(false);
        }
    }

    @Override
    public void incomingCallAccepted() {
        if(isFinishing()) {
            return;
        }
        setUpInCall();
        enableMicrophoneMute(false);
        AbstractSytetixApplication.getInstance().getIncomingCallNotifSvc().stopPlaying(false);
        SytetixNotification.cancelIncomingCallsNotifications(this); // cancel notifications but, don't tell vap close incoming call
        finishLockScreen();
        getSytetixApp().stopPinLockTimer();
    }

    @Override
    public void incomingCallDeclined() {
        if(isFinishing()) {
            return;
        }
        // The screen finishes 100 ms after the decline is sent, unless it has already finished by
        // then.
        callHelper.incomingCallDeclined();
        // Finish shortly after declining
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if(!isFinishing()) {
                    finish();
                }
            }
        }, 100);
    }

    public boolean handleKeyPress(int keyCode, KeyEvent event) {
        return callHelper.handleKeyPress(keyCode, event);
    }

    @Override
    public void incomingSecondCallHoldAndAnswer(){
        incomingCallAccepted();

        otherCallDelayedHoldHangUpHandler.postDelayed(new Runnable(){
            @Override
            public void run() {
                // hold the other call
                sendVoiceRequest(2, getOtherCallId());
            }
        }, VOICE_GUARD_TIME);
    }

    @Override
    public void incomingSecondCallEndAndAnswer(){
        incomingCallAccepted();

        otherCallDelayedHoldHangUpHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // hang up the other call
                sendVoiceRequest(1, getOtherCallId());
            }
        }, VOICE_GUARD_TIME);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if(incomingCallFragment != null) {
             if (handleKeyPress(keyCode, event)) {
                 return true;
             }
        }
        return super.onKeyDown(keyCode, event);
    }

    public void setDeviceForInCall() {
        // Sets the flag that onDestroy checks before stopping SCO. The proximity-lock broadcasts
        // here and in resetDeviceOnCallEnd are sent system-wide, not through
        // LocalBroadcastManager.
        bluetoothController.startBluetoothSco();
        isBluetoothScoActivated = true;
        callHelper.acquireIncallWakeLock(this, getLogId());
        sendBroadcast(new Intent("com.sytetix.library.ProximityLockAcquired"));
        getSytetixApp().enableWifiLock(true);
    }

    public void resetDeviceOnCallEnd() {
        callHelper.releaseWakeLock();
        sendBroadcast(new Intent("com.sytetix.library.ProximityLockReleased"));
        getSytetixApp().enableWifiLock(false);
    }

    @Override
    public boolean canBeAddedToLifecycle() {
        return super.canBeAddedToLifecycle() && !isIncomingCallFromBackground;
    }

    class SoftPauseRunnable implements Runnable {
        /**
         * Only whether the pause text is empty matters: empty dials the extension right away, and
         * any remaining text asks the user through the hard-pause dialog.
         */
        String pauseActions;

        SoftPauseRunnable(String pauseActions){
            this.pauseActions = pauseActions;
        }

        @Override
        public void run() {
            if(TextUtils.isEmpty(pauseActions)) {
                getProxy().voiceDialPhoneExtension(sipCallId, bParty.getExtension());
            }else {
                showHardPauseDialog();
            }
        }
    }

    /**
     * Runs after the error tone. It releases the tone generator before finishing, and a null
     * message becomes an empty suffix.
     */
    private class FinishCallAfterError implements Runnable {
        private String errorMsg = "";

        private FinishCallAfterError(String errorMsg) {
            if (errorMsg != null) {
                this.errorMsg = errorMsg;
            }
        }

        @Override
        public void run() {
            log.info(getLogId() + "Running delayed finish call after error");
            if (callErrorToneGenerator != null) {
                callErrorToneGenerator.release();
                callErrorToneGenerator = null;
            }
            finishCall(getString(R.string.voice_call_error) + " " + errorMsg);
        }
    }

    public void startMediaTransitionTimeout(){
        // Each start resets the start time; a second start before a stop leaves two timeouts
        // posted only if removeCallbacks has not run in between.
        mediaTransitionStartTime = System.currentTimeMillis();
        statusChangedHandler.postDelayed(mediaStatusTransitionTimeout, 5000L);
    }

    private long mediaTransitionStartTime = 0;
    /**
     * @return milliseconds since the media transition started, or 0 if none was running
     */
    public long stopMediaTransitionTimeout(){
        // Removes the pending timeout either way, then returns the elapsed time and resets the
        // start to zero; for example, a start 1200 ms earlier returns 1200.
        statusChangedHandler.removeCallbacks(mediaStatusTransitionTimeout);
        if(mediaTransitionStartTime == 0){
          return mediaTransitionStartTime;
        }
        long timeSinceStart =  System.currentTimeMillis() - mediaTransitionStartTime;
        mediaTransitionStartTime = 0l;
        return timeSinceStart;
    }

    private void handleMediaStatusTransitionError(int errorCode, boolean timeoutError) {
        // The media manager maps the error kind to a string resource. Code -1 marks the local
        // 5-second timeout, and any other code comes from the server.
        String errorMessage = getString(callMediaManager.mediaUpdateError(timeoutError));
        if(errorCode == -1){
            log.warning(getLogId() + "App Layer Media Transition timeout. " + errorMessage);
        }else{
            log.warning(getLogId() + "Media transition error " + errorCode + ". " + errorMessage);
        }
        toastShort(errorMessage);
    }

    private static class DelayedVoiceWeakRefRunnable extends DelayedWeakRefRunnable<VoiceActivity> {

        DelayedVoiceWeakRefRunnable(VoiceActivity voiceActivity) {
            super(voiceActivity);
        }

        @Override
        public void weakRefRun(VoiceActivity voiceActivity) {
            voiceActivity.handleMediaStatusTransitionError(-1, true);
        }
    }

    private String getLogId(){
        // Before the duration timer starts, each log line gets the time since setup: 2500 ms gives
        // "( 2.5s ) ". With two or more calls it also gets the first 8 characters of the call id
        // so the call screens can be told apart.
        String callDuration = "";
        if(durationDisplayTimer == null){
            long currentDurationMillis = callStartTime > 0 ? System.currentTimeMillis() - callStartTime : 0;
            if(0 < currentDurationMillis) {
                callDuration = "( " + currentDurationMillis/1000F + "s ) ";
            } else {
                callDuration = "( " + 0 + "s ) ";
            }
        }
        if(sipCallId != null && getVoiceInfo().getNumOngoingCalls() >= 2) {
            return "Voice Id " + sipCallId.getId().substring(0, 8) + ": " + callDuration;
        }
        return callDuration;
    }

    private void cancelDurationTimer(){
        if(durationDisplayTimer != null) {
            durationDisplayTimer.cancel();
            durationDisplayTimer.purge();
        }
    }

    private void showHardPauseDialog() {
        // The message includes the extension; Yes reaches onDialogPositiveAction, which dials it.
        TwoButtonDialogFragment.newInstance(String.format(getString(R.string.hard_pause_message), bParty.getExtension()), getString(R.string.Yes), getString(R.string.No), this)
                .show(getFragmentManager(), HARD_PAUSE_DIALOG);
    }

    @Override
    public void onMicrophonePermissionGranted() {
        // Forwards the granted permission only while the incoming fragment exists, because only it
        // is waiting to answer.
        if (incomingCallFragment != null) {
            incomingCallFragment.answerCallWithPermissionGranted();
        }
    }

    private boolean isMc40InitialButtonsDelay() {
        // True only on an MC40 during the initial delay while the proximity sensor reads near.
        return mc40ProximityDelay && callHelper.isProximityNear();
    }

    @Override
    public boolean shouldDisableReminders() { return false; }

    @Override
    public boolean shouldShowReturnToCallBanner() {
        return false;
    }
}
