/*
 * Central application object for the voice client: it wires screen and proximity receivers, a CPU
 * wake lock and a Wi-Fi lock, and routes messages from the background service to calls, call
 * history and the current screen. Incoming call notifications are checked against the current call
 * state and are either rejected or shown. They appear as a floating overlay when the app is in the
 * background, or else on the voice activity. Overlay state lives in incomingCallOverlay and is
 * torn down whenever the screen locks, a session message arrives or another screen comes to the
 * foreground. Login acquires the wake and Wi-Fi locks, and logout releases them.
 */
package com.sytetix.android.one.app;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;

import com.sytetix.android.R;
import com.sytetix.android.lib.service.server.SytetixServiceRunConfiguration;
import com.sytetix.android.lib.storage.voice.BPartyInfo;
import com.sytetix.android.lib.storage.voice.CallInfo;
import com.sytetix.android.lib.storage.voice.CallStorage;
import com.sytetix.android.lib.voice.MediaStatusStateMachine;
import com.sytetix.android.lib.voice.VoiceInfoManager;
import com.sytetix.android.lib.voice.VoiceResponse;
import com.sytetix.android.one.alarms.SytetixOneActiveEventsActivity;
import com.sytetix.android.one.alarms.SytetixOneActiveEventsNotificationManager;
import com.sytetix.android.one.configuration.SytetixOneConfigManager;
import com.sytetix.android.one.directory.profile.SytetixOneOtherUserProfileActivity;
import com.sytetix.android.one.directory.profile.SytetixOneRoleProfileActivity;
import com.sytetix.android.one.menu.InCallNotificationSettings;
import com.sytetix.android.one.navigation.SytetixNavigationActivity;
import com.sytetix.android.one.navigation.SytetixOneCallHistoryActivity;
import com.sytetix.android.one.notification.SytetixOneDndManager;
import com.sytetix.android.one.notification.SytetixOneLockScreenActivity;
import com.sytetix.android.one.session.SytetixOneLoginActivity;
import com.sytetix.android.one.session.SytetixOnePinLockActivity;
import com.sytetix.android.one.session.SytetixOneSplashScreenActivity;
import com.sytetix.android.one.voice.BluetoothController;
import com.sytetix.android.one.voice.IncomingCallOverlay;
import com.sytetix.android.one.voice.IncomingCallOverlayEvents;
import com.sytetix.android.one.voice.VoiceActivity;
import com.sytetix.android.ui.alarms.ActiveEventsNotificationManager;
import com.sytetix.android.ui.app.AbstractSytetixActivity;
import com.sytetix.android.ui.app.AbstractSytetixApplication;
import com.sytetix.android.ui.app.ApplicationLifecycleMonitor;
import com.sytetix.android.ui.app.RequestRetryManager;
import com.sytetix.android.ui.chat.ChatActivity;
import com.sytetix.android.ui.configuration.SytetixAppConfiguration;
import com.sytetix.android.ui.configuration.SytetixConfigManager;
import com.sytetix.android.ui.interapp.actions.Action;
import com.sytetix.android.ui.interapp.actions.ActionInfo;
import com.sytetix.android.ui.interapp.actions.actionhandler.VoiceActionStrategy;
import com.sytetix.android.ui.interapp.actions.actionhandler.VoiceHistoryStrategy;
import com.sytetix.android.ui.interapp.actions.actionlisteners.VoiceHistoryStrategyListener;
import com.sytetix.android.ui.menu.settings.PinLockSetActivity;
import com.sytetix.android.ui.notification.AbstractDndManager;
import com.sytetix.android.ui.notification.UnlockScreenReceiver;
import com.sytetix.android.ui.notification.SytetixNotification;
import com.sytetix.android.ui.notification.reminder.ReminderManager;
import com.sytetix.android.ui.session.AbstractSplashScreenActivity;
import com.sytetix.android.ui.util.AnalyticsUtil;
import com.sytetix.android.ui.util.ApplicationUtil;
import com.sytetix.android.ui.util.PermissionRequestManager;
import com.sytetix.android.ui.util.SytetixAudioManager;
import com.sytetix.android.ui.voice.message.SecondCallNotification;
import com.sytetix.android.util.AndroidOsUtil;
import com.sytetix.android.util.SystemUtil;
import com.sytetix.protocol.vap.datamodel.Pref;
import com.sytetix.protocol.vap.datamodel.PushData;
import com.sytetix.protocol.vap.datamodel.User;
import com.sytetix.protocol.vap.message.CallCancelNotification;
import com.sytetix.protocol.vap.message.CallHistoryResponse;
import com.sytetix.protocol.vap.message.CallNotification;
import com.sytetix.protocol.vap.message.LoginResponse;
import com.sytetix.protocol.vap.message.PrefResponse;
import com.sytetix.sip.SIPCallId;

import java.util.List;
import java.util.Set;
import java.util.Stack;
import java.util.logging.Logger;

import org.jetbrains.annotations.NotNull;

public class SytetixOneApplication extends AbstractSytetixApplication implements UnlockScreenReceiver.ScreenOffListener,
    IncomingCallOverlayEvents, ApplicationLifecycleMonitor.Listener {

  /**
   * Action of the local broadcast sent by handleIncomingVoiceMsg; only when no receiver is
   * registered for it does the voice response go to the current activity instead.
   */
  private static final String VR_INTENT_ACTION = "com.sytetix.library.VoiceReqs";

  private static Logger log = Logger.getLogger(SytetixOneApplication.class.getName());

  /**
   * Non-null only while the floating incoming-call overlay is shown; displayIncomingCall creates
   * it and hideIncomingCallOverlay clears and nulls it, so a null check means no overlay is on
   * screen.
   */
  private IncomingCallOverlay incomingCallOverlay;

  /**
   * Partial wake lock created in initializeComponents, acquired in loggedIn and released in
   * loggedOut only if still held.
   */
  private PowerManager.WakeLock wakeLock;

  private static final String CPU_WAKELOCK_NAME = "KEEP_CPU_AWAKE";

  /**
   * Static and non-null only while held; enableWifiLock creates it lazily and nulls it after
   * release, so a second enable call does nothing.
   */
  private static WifiManager.WifiLock wifiLock;

  private BluetoothController bluetoothController;

  /**
   * Ringing call remembered when the reconnection overlay is dismissed, exposed through
   * getOverlaySecondIncomingCall.
   */
  private CallNotification secondCall;

  @Override
  protected SytetixConfigManager createSytetixConfigManager() {
    return new SytetixOneConfigManager(getApplicationContext(), getConfigManagerListener(), alm);
  }

  @Override
  protected ActiveEventsNotificationManager createActiveEventsNotificationManager() {
    return new SytetixOneActiveEventsNotificationManager();
  }

  @Override
  public void initializeComponents() {
    // Set here, so canPlayThroughVibrateWithBluetooth checks for null in case it runs before
    // initialization.
    bluetoothController = BluetoothController.getInstance(this);
    ApplicationUtil.initializeDeviceButtons(this);
    IntentFilter filter = new IntentFilter();
    filter.addAction(Intent.ACTION_SCREEN_ON);
    filter.addAction(Intent.ACTION_SCREEN_OFF);
    // Besides screen on/off, the proximity lock actions reach the same receiver, which reports
    // back to this object as its ScreenOffListener.
    filter.addAction("com.sytetix.library.ProximityLockAcquired");
    filter.addAction("com.sytetix.library.ProximityLockReleased");

    UnlockScreenReceiver receiver = new UnlockScreenReceiver();
    receiver.setScreenOffListener(this);
    registerReceiver(receiver, filter);

    // Create a wake lock for the application to keep the CPU awake
    PowerManager pMgr = (PowerManager) this.getSystemService(Context.POWER_SERVICE);
    // Only created here; holding starts at login so the CPU stays awake for the logged-in session.
    this.wakeLock = pMgr.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, CPU_WAKELOCK_NAME);

    // Initialized shared preference to true
    getSharedPrefs().setPlayOutgoingCallRingtone(true);

    // A restarting app skips the initial configure call.
    if (!getSharedPrefs().isRestarting()) {
      configManager.configure(null, false);
    }
    activeEventsNotificationManager.registerUserActionBroadcastReceivers(this);
    // Registers for onNewActivityInForeground and onAppBackgrounded so overlay and permission
    // state follow the foreground screen.
    getAppLifecycleMonitor().addListener(this);
  }

  @Override
  protected void initApplicationLifecycleMonitor() {
    // The monitor tracks the activity stack that getActivityFromStack and getLastActivityFromStack
    // read later, and it is passed to the config manager.
    alm = new ApplicationLifecycleMonitor(getApplicationLifecycleMonitorListener());
    super.registerActivityLifecycleCallbacks(alm);
  }

  @Override
  public void setScreenLocked(boolean isLocked) {
    super.setScreenLocked(isLocked);
    // A locked screen cannot show the overlay; while locked, displayIncomingCall takes the
    // activity path instead.
    if (isLocked) {
      hideIncomingCallOverlay();
    }
  }

  @Override
  protected SytetixServiceRunConfiguration buildSytetixServiceRunConfiguration(String appName) {
    SytetixServiceRunConfiguration runConfiguration = super.buildSytetixServiceRunConfiguration(appName);
    runConfiguration.setSendRestartBroadcastOnTaskRemoved(true);

    // From Android 8 implicit broadcasts no longer reach manifest receivers, so the restart
    // broadcast must name its receiver component explicitly.
    if (AndroidOsUtil.isAtLeast(Build.VERSION_CODES.O)) {
      runConfiguration.setRestartBroadcastComponentName(
          new ComponentName(SytetixOneApplication.this, RestartSytetixBroadcastReceiver.class));
    }

    return runConfiguration;
  }

  @Override
  public String getAppName() {
    return getString(R.string.sytetix_one);
  }

  @Override
  public void initNavigationHistory() {
    super.initNavigationHistory();
    // Adds a separate back stack for voice screens; resetNavigationHistory clears the same "Voice"
    // key.
    mStacks.put("Voice", new Stack<AbstractSytetixActivity>());
  }

  public BluetoothController getBluetoothController() {
    return bluetoothController;
  }

  @Override
  public void resetNavigationHistory() {
    super.resetNavigationHistory();
    mStacks.get("Voice").clear();
  }

  @Override
  protected boolean processIncomingMessage(Message msg) {
    // The overlay sees every service message first, so it can react even to those the switch below
    // handles or passes on.
    if (incomingCallOverlay != null) {
      incomingCallOverlay.processIncomingMessage(msg);
    }

    switch (msg.what) {
      case 405: // call history response
        // The retry manager sees the response before it is stored, so a pending history request
        // can be settled.
        RequestRetryManager.INSTANCE.processIncomingMessage(msg);
        CallHistoryResponse callResp = (CallHistoryResponse) msg.obj;
        Set<CallInfo> newMissedCalls =
            CallStorage.getInstance().processCallHistoryResponse(callResp);
        getVoiceInfo().processNewMissedCalls(newMissedCalls);
        // Notification only happens for calls that are newly missed; an empty or null set notifies
        // nothing.
        if (newMissedCalls != null && !newMissedCalls.isEmpty()) {
          // with no screen open (Back closed the app) the service's app notifies by itself
          if (getCurrentActivity() != null) {
            getCurrentActivity().onMissedCall();
          } else {
            SytetixNotification.notifyForMissedCalls();
          }
        }
        break;
      case 407: // call cancel
        CallCancelNotification callCanNotif = (CallCancelNotification) msg.obj;
        CallNotification incomingCall = getVoiceInfo().getCurrentCallNotif();
        // Only a cancel whose caller uuid matches the call currently announced is handled as a
        // cancel of that call; any other cancel falls through to the missed-call path below.
        if (incomingCall != null && incomingCall.getCallerUuid().equals(callCanNotif.getCaller_uuid())) {
          if (incomingCallOverlay != null) {
            // The overlay reports whether it consumed the cancel; if so, it is removed and nothing
            // else is done.
            if (incomingCallOverlay.onCallCanceled(callCanNotif)) {
              hideIncomingCallOverlay();
              return false;
            }
          }
          // If the voice screen is not yet in front, the ringing has started but no screen owns
          // the call, so it is rejected here, which also stops the tone and clears the
          // notifications.
          if (!getCurrentActivity().getClass().equals(getActiveVoiceActivityClass())) {
            log.info("Call cancellation received before incoming voice call is current activity");
            rejectAnnouncedIncomingCall(incomingCall);
            return false;
          }
          return true;
        }
        SytetixNotification.notifyForMissedCalls();
        // Requests 30 history entries; the reply comes back as message 405 and updates the missed
        // calls.
        getServiceProxy().voiceRequestCallHistory(30, true);
        return false;
      case 5:
        hideIncomingCallOverlay();
        return super.processIncomingMessage(msg);
      case 401: // voice response
        VoiceResponse vr = (VoiceResponse) msg.obj;

        MediaStatusStateMachine stateMachine;
        switch (vr.getRespType()) {
          // A hold is applied to the call's state machine and reported handled even if no state
          // machine exists for that call.
          case VR_CALL_ON_HOLD:
            stateMachine = getVoiceInfo().getStateMachineForCall(vr.getCallId());
            if (stateMachine != null) {
              stateMachine.holdReceived();
            }
            return true;
          case VR_CALL_RESUMED:
            stateMachine = getVoiceInfo().getStateMachineForCall(vr.getCallId());
            // A resume without a state machine is not swallowed; it breaks out and is broadcast
            // like any other voice response.
            if (stateMachine != null) {
              stateMachine.mediaResumed();
              return true;
            }
            break;
          default:
            // Do nothing
        }
        handleIncomingVoiceMsg(vr);
        break;
      case 402: // incoming call notification
        // The decision to reject or show the call is made in handleIncomingCallNotification.
        handleIncomingCallNotification((CallNotification) msg.obj);
        return false;
      case 102:
      case 103:
      case 109:
        // These message types, like type 5 above, first remove any overlay and then get the base
        // handling.
        hideIncomingCallOverlay();
        return super.processIncomingMessage(msg);
      default:
        return super.processIncomingMessage(msg);
    }
    return true;
  }

  @Override
  protected void processPreferenceResponse(PrefResponse prefResponse) {
    super.processPreferenceResponse(prefResponse);
    // System preferences are optional in the response and are stored only when present.
    if (null != prefResponse.getSystem()) {
      this.storeSystemPreferences(prefResponse.getSystem());
    }
  }

  @Override
  public boolean canPlayThroughVibrateWithBluetooth() {
    // With a Bluetooth headset connected and ringing disabled, sound may still go through the
    // headset; otherwise the base rule decides.
    if (bluetoothController != null && bluetoothController.isBluetoothHeadsetConnected()) {
      if (!SytetixAudioManager.isRingingEnabled()) {
        return true;
      }
    }
    return super.canPlayThroughVibrateWithBluetooth();
  }

  @Override
  protected void updateSipAccount(User loggedInUser, List<User> listUsers) {
    boolean modified;
    // Looks for the logged-in user in the list and stops at the first match; other entries are
    // ignored.
    for (User user : listUsers) {
      if (user.equals(loggedInUser)) {
        String newAppExtension = loggedInUser.getExtension();
        String newAppDisplayName = loggedInUser.getDisplayName();
        // Null values in the list entry mean unknown and leave the current value unchanged. For
        // example, extension "100" logged in and "101" in the list sends "101" with the unchanged
        // display name.
        modified = false;
        //Ignore null.
        if (null != user.getExtension()) {
          if (!loggedInUser.getExtension().equals(user.getExtension())) {
            modified = true;
            newAppExtension = user.getExtension();
          }
        }
        //Ignore null.
        if (null != user.getDisplayName()) {
          if (!loggedInUser.getDisplayName().equals(user.getDisplayName())) {
            modified = true;
            newAppDisplayName = user.getDisplayName();
          }
        }
        // The from field is replaced only when at least one value differs; the loggedInUser object
        // itself is not updated here.
        if (modified) {
          getProxy().voiceReplaceFromField(newAppExtension, newAppDisplayName);
        }
        break;
      }
    }
  }

  @Override
  public void handleActivityMessage(int msgType, Object msg) {
    // Voice responses are dispatched through handleIncomingVoiceMsg instead
    if ((msgType != 401)
        && (getCurrentActivity() != null)) {
      getCurrentActivity().handleVapMessage(msgType, msg);
      if (incomingCallOverlay != null) {
        incomingCallOverlay.handleVapMessage(msgType, msg);
      }
    }
  }

  private void handleIncomingCallNotification(CallNotification callNotif) {
    boolean reject = false;
    log.info("INCOMING PHONE from " + callNotif.getCallerName() + "/" +
        callNotif.getCallerNumber() + ", " + callNotif.getCallerUuid());

    // The checks run in order and the first one that matches rejects the call; a call is shown
    // only if none match.
    if (getVoiceInfo().displayingIncomingCall()) {
      log.info("Rejecting incoming call because already displaying an incoming call");
      reject = true;

    } else if (currentActivity.getClass().equals(getActiveVoiceActivityClass()) && !getVoiceInfo().callOngoing()) {
      log.info("Rejecting incoming call because other call not yet established");
      reject = true;

    } else if (getVoiceInfo().transferringCall()) {
      log.info("Rejecting incoming call because transferring a call");
      reject = true;

    } else if (getVoiceInfo().maxCallsReached()) {
      log.info("Rejecting incoming call because maximum number of calls reached");
      reject = true;

    } else if (getVoiceInfo().establishingOutgoingCall()) {
      log.info("Rejecting incoming call because outgoing call has been started");
      reject = true;

    } else if (getVoiceInfo().callOngoing()) {
      // With a call ongoing, the new call is shown as a second call tied to the last established
      // call's id. A null id means the ongoing call is still ringing the other party, so the new
      // call is rejected.
      SIPCallId lastOngoingCall = getVoiceInfo().getLastOngoingCall();
      if (lastOngoingCall == null) {
        log.info("Rejecting incoming call because currently ringing someone else");
        reject = true;
      } else {
        // The call is shown before it becomes the current call notification at the end of this
        // method.
        displayIncomingCall(new SecondCallNotification(callNotif, lastOngoingCall.getId()));
      }
    } else {
      displayIncomingCall(callNotif);
    }

    if (reject) {
      // Collisions are counted in analytics before the server is told to reject.
      AnalyticsUtil.trackEvent("Call Collision");
      rejectIncomingCall(callNotif);
    } else {
      // Preemptively prepare to make a call, set the audio and such
      // Skip this step if there are ongoing calls
      if (getVoiceInfo().getNumOngoingCalls() <= 0) {
        getProxy().voicePrepareCallResources();
      }
      getVoiceInfo().setCurrentCallNotif(callNotif);
      // The announced call becomes current and its ringing starts; cancels and logOut rely on this
      // current notification.
      getIncomingCallNotifSvc().startPlaying(callNotif);
    }
  }

  public void displayIncomingCall(final CallNotification callNotif) {
    // The overlay needs the app in the background, an unlocked screen, the device check below,
    // and, from Android 6, the draw-over-other-apps permission. Failing any of these opens the
    // voice activity instead.
    if (isBackgrounded() && !isScreenLocked() && !SystemUtil.isMc40() &&
        !(AndroidOsUtil.isAtLeast(Build.VERSION_CODES.M) && !Settings.canDrawOverlays(this))) {
      // An existing overlay is removed first, so at most one is on screen.
      if (incomingCallOverlay != null) {
        hideIncomingCallOverlay();
      }
      incomingCallOverlay = new IncomingCallOverlay();
      incomingCallOverlay.setListener(this);
      incomingCallOverlay.showIncomingCallOverlay(this, callNotif);
    } else {
      getCurrentActivity()
              .startActivity(getActiveVoiceActivityClass(), callNotif, false, false, true);
    }
  }

  @Override
  public void onIncomingOverlayCallAccepted(CallNotification callNotif, VoiceActivity.AcceptType acceptType) {
    // The accepted call and how it was accepted travel to the voice activity as its start payload.
    VoiceActivity.StartAcceptedCall startAcceptedCall = new VoiceActivity.StartAcceptedCall(callNotif, acceptType);
    getCurrentActivity()
            .startActivity(getActiveVoiceActivityClass(), startAcceptedCall, false, false, true);
  }

  public void hideIncomingCallOverlay() {
    if (incomingCallOverlay != null) {
      incomingCallOverlay.clear();
      incomingCallOverlay = null;
    }
  }

  private void handleIncomingVoiceMsg(VoiceResponse vr) {
    //Broadcast the voice response to interested components if any
    Intent intent = new Intent(SytetixOneApplication.VR_INTENT_ACTION);
    // A response without a call id is broadcast with a null destination id.
    intent.putExtra("voiceDstId", vr.getCallId() != null ? vr.getCallId().getId() : null);
    intent.putExtra("voiceMsgType", 0x03);
    intent.putExtra("voiceStackRsp", vr);

    // LocalBroadcastManager returns false when no receiver matched the intent.
    boolean msgSent = LocalBroadcastManager.getInstance(this).sendBroadcast(intent);

    //If the message was not sent, then forward voice response to the current activity
    //for processing
    if (!msgSent) {
      // Uses the same 401 type that handleActivityMessage skips, so the response reaches the
      // activity only through this fallback.
      getCurrentActivity().handleVapMessage(401, vr);
    }
  }

  @Override
  public boolean openUri(Uri uri, boolean finishCurrentActivity) {
    boolean opened = false;
    ActionInfo actionInfo = ActionInfo.createFromUri(uri);
    // The navigation activity is looked up in the stack, not taken as the current screen; it may
    // be null.
    AbstractSytetixActivity activity = getAppLifecycleMonitor()
        .getActivityFromStack(getNavigationActivityClass());

    // Voice links run on the navigation activity when it exists and count as opened even when it
    // does not.
    if ((uri != null) && actionInfo.getAction().equals(Action.VOICE)) {
      if (activity != null) {
        VoiceActionStrategy strategy = new VoiceActionStrategy((SytetixNavigationActivity) activity,
            getLoggedInUser().getUsername(), getLoggedInUser().getDomain());
        strategy.executeAction(actionInfo);
        if (finishCurrentActivity) {
          currentActivity.finish();
        }
      }
      opened = true;
    } else if ((uri != null) && actionInfo.getAction().equals(Action.VOICE_HISTORY)) {
      if (activity == null) {
        opened = super.openUri(uri, finishCurrentActivity);
      } else if (currentActivity != activity && activity.getIntent() != null) {
        activity.getIntent().putExtra("com.sytetix.android.ui.InterAppIntentAction", actionInfo);
        activity.bringMeToFront();
        currentActivity.finish();
      } else {
        if (currentActivity instanceof VoiceHistoryStrategyListener) {
          VoiceHistoryStrategy actionStrategy = new VoiceHistoryStrategy(((VoiceHistoryStrategyListener) currentActivity));
          actionStrategy.executeAction(actionInfo);
        }
        opened = true;
      }
    } else {
      // Other links are held back while the splash screen shows and are opened by the next
      // activity.
      if (currentActivity instanceof AbstractSplashScreenActivity) {
        log.info("Not opening uri in splash screen.  Will open in the next activity.");
        openUriOnNextActivity = uri;
      } else {
        opened = super.openUri(uri, finishCurrentActivity);
      }
    }

    // Only links reported as opened are tracked.
    if (opened) {
      AnalyticsUtil.trackExternalDeepLinkOpened(uri.toString());
    }

    return opened;
  }

  @Override
  public void startPinLockTimer() {
    // The timer starts when no call is in progress, or when an incoming call is displayed and the
    // maximum number of calls is not yet reached.
    if (!getVoiceInfo().callInProgress() || (
        !getVoiceInfo().maxCallsReached() && getVoiceInfo().displayingIncomingCall())) {
      super.startPinLockTimer();
    }
  }

  @Override
  public boolean stopPinLockTimer() {
    // The timer is kept on while the voice screen shows an incoming call, and it stops only on an
    // interactive device with any screen other than the lock screen.
    if (currentActivity.getClass().equals(getActiveVoiceActivityClass()) && !getVoiceInfo().maxCallsReached()
        && getVoiceInfo().displayingIncomingCall()) {
      return false;
    } else if (AndroidOsUtil.isInteractive(currentActivity) && !currentActivity.getClass().equals(getLockScreenActivityClass())) {
      return super.stopPinLockTimer();
    } else {
      return false;
    }
  }

  @Override
  public void loggedIn(LoginResponse loginResponse) {
    // Ensure that if there are residual notification settings, they're deleted
    getSharedPrefs().clearInCallNotificationSettings();
    // Page size is set before the base login; the first 30-entry history request is queued through
    // the retry manager after it.
    CallStorage.getInstance().setPageSize(30);
    super.loggedIn(loginResponse);
    RequestRetryManager.INSTANCE.requestInitialCallHistory(30);
    // Acquire the CPU wake lock:
    this.wakeLock.acquire();
    // From Android 6 a broadcast with the battery-optimization settings action is sent and the
    // Wi-Fi lock is taken for the session.
    if (AndroidOsUtil.isAtLeast(Build.VERSION_CODES.M)) {
      Intent intent = new Intent();
      intent.setAction(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS);
      sendBroadcast(intent);
      enableWifiLock(true);
    }
  }

  @Override
  public void loggedOut() {
    super.loggedOut();
    // Release the CPU wake lock.
    if (this.wakeLock.isHeld()) {
      this.wakeLock.release();
    }
    // enableWifiLock(false) releases on Android 6 or later only if isLoggedIn already reports
    // false after the base logout.
    if (AndroidOsUtil.isAtLeast(Build.VERSION_CODES.M)) {
      enableWifiLock(false);
    }
    getSharedPrefs().clearInCallNotificationSettings();
  }

  @Override
  protected void cleanupStorages() {
    super.cleanupStorages();
    CallStorage.getInstance().clearAllCalls();
    CallStorage.getInstance().reset();
    // The old voice info is disposed, the manager is fetched again, and the incoming-call service
    // is told to reset its voice info.
    getVoiceInfo().dispose();
    voiceInfoManager = VoiceInfoManager.getInstance();
    getIncomingCallNotifSvc().resetVoiceInfo();
  }

  public static SytetixOneApplication getInstance() {
    // Casts the base class singleton; valid only while this class is the running application.
    return (SytetixOneApplication) AbstractSytetixApplication.getInstance();
  }

  @Override
  public Class<? extends AbstractSytetixActivity> getHomeScreenActivityClass() {
    return SytetixNavigationActivity.class;
  }

  @Override
  public Class<? extends AbstractSytetixActivity> getChatActivityClass() {
    return ChatActivity.class;
  }

  @Override
  public Class<? extends AbstractSytetixActivity> getActiveEventsActivityClass() {
    return SytetixOneActiveEventsActivity.class;
  }

  @Override
  public Class<? extends AbstractSytetixActivity> getActiveVoiceActivityClass() {
    return VoiceActivity.class;
  }

  @Override
  public Class<? extends AbstractSytetixActivity> getUserProfileActivityClass() {
    return SytetixOneOtherUserProfileActivity.class;
  }

  @Override
  public Class<? extends AbstractSytetixActivity> getLockScreenActivityClass() {
    return SytetixOneLockScreenActivity.class;
  }

  @Override
  public Class<? extends AbstractSytetixActivity> getLoginActivityClass() {
    return SytetixOneLoginActivity.class;
  }

  @Override
  public Class<? extends AbstractSytetixActivity> getSplashScreenActivityClass() {
    return SytetixOneSplashScreenActivity.class;
  }

  @Override
  public Class<? extends AbstractSytetixActivity> getRoleProfileActivityClass() {
    return SytetixOneRoleProfileActivity.class;
  }

  @Override
  public Class<? extends AbstractSytetixActivity> getPinLockScreenActivityClass() {
    return SytetixOnePinLockActivity.class;
  }

  @Override
  public Class<? extends AbstractSytetixActivity> getPinLockChangeScreenActivityClass() {
    return PinLockSetActivity.class;
  }

  @Override
  public Class<? extends AbstractSytetixActivity> getModalCallHistoryActivityClass() {
    return SytetixOneCallHistoryActivity.class;
  }

  @Override
  public Class<? extends AbstractSytetixActivity> getIncallNotificationActivityClass() {
    return InCallNotificationSettings.class;
  }

  @Override
  public void onSplashScreenDetected() {
    // Remembers that the lock screen must be shown later because the splash screen was in front.
    shouldTriggerLateLockScreen = true;
  }

  @Override
  public void onDisplayLockScreen() {
    shouldTriggerLateLockScreen = false;
    Intent intent = new Intent(getApplicationContext(), getLockScreenActivityClass());
    // Starting an activity from the application context needs FLAG_ACTIVITY_NEW_TASK.
    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    startActivity(intent);
  }

  @Override
  public void checkToEnableRemindersOnScreenOff() {
    // Reminders are enabled only when the current screen can neither show the lock screen nor asks
    // for reminders to stay off.
    if (!currentActivity.canDisplayLockScreen() && !currentActivity.shouldDisableReminders()) {
      ReminderManager.enableRemindersForNewNotifications();
    }
  }

  @Override
  public Class<? extends AbstractSytetixActivity> getNavigationActivityClass() {
    return SytetixNavigationActivity.class;
  }

  @Override
  public void onApplicationUpdate() {
    super.onApplicationUpdate();
    // After an update, the launch activity named by getLaunchActivityClassName is started again.
    AndroidOsUtil.launchActivity(this, getLaunchActivityClassName());
  }

  @Override
  public boolean hasCallInProgress() {
    return getVoiceInfo().callOngoing();
  }

  @Override
  public boolean establishingOutgoingCall() {
    return getVoiceInfo().establishingOutgoingCall();
  }

  @Override
  public boolean hasIncomingCall() {
    return getVoiceInfo().displayingIncomingCall();
  }

  @Override
  public void enableWifiLock(boolean enable) {
    if (enable) {
      if (wifiLock == null) {
        WifiManager wifiManager = (WifiManager) this.getSystemService(Context.WIFI_SERVICE);
        wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, getClass().getName());
        // Not reference counted, so one release frees the lock however often acquire ran.
        wifiLock.setReferenceCounted(false);
        if (wifiLock != null) {
          wifiLock.acquire();
          log.info("WiFi lock acquired");
        } else {
          log.severe("Could not create Wifi lock");
        }
      }
    } else if ((!AndroidOsUtil.isAtLeast(Build.VERSION_CODES.M) || !isLoggedIn()) && wifiLock != null) {
      wifiLock.release();
      log.info("WiFi lock released");
      wifiLock = null;
    }
  }

  @Override
  public void exceptionHandler(String stackTrace) {
    // The stack trace is handed to the current activity, which starts the launcher activity with
    // it.
    getCurrentActivity().startLauncherActivity(stackTrace);
  }

  @Override
  protected AbstractDndManager createDoNotDisturbManager() {
    return new SytetixOneDndManager(this, new Handler());
  }

  @Override
  public void onReconnectionOverlayDismissed(@NotNull CallNotification callNotif, boolean isRinging) {
    // A still-ringing call is kept so another screen can pick it up after the overlay is gone.
    if (isRinging) {
      setOverlaySecondIncomingCall(callNotif);
    }
    hideIncomingCallOverlay();
  }

  public CallNotification getOverlaySecondIncomingCall() {
    return secondCall;
  }

  public void setOverlaySecondIncomingCall(CallNotification secondCall) {
    this.secondCall = secondCall;
  }

  @Override
  public void onNewActivityInForeground(AbstractSytetixActivity activity) {
    // Any foreground screen other than the voice activity replaces the overlay; if an overlay was
    // showing, the call is announced again through handleShowIncomingCall.
    if (!getCurrentActivity().getClass().equals(getActiveVoiceActivityClass())) {
      // The app opened instead of the overlay's answer: the announced call shows on its screen.
      boolean overlayShown = incomingCallOverlay != null;
      hideIncomingCallOverlay();
      if (overlayShown) {
        handleShowIncomingCall();
      }
    }
  }

  @Override
  public void onAppBackgrounded() {
    PermissionRequestManager.onAppBackgrounded();
  }

  @Override
  public void processUserPreferences(Pref pref) {
    // Missing values fall back to no vibration and to the default volume read from a string
    // resource.
    if (pref.getInCallNotificationVibrate() != null) {
      getSharedPrefs().setInCallNotificationVibrate(pref.getInCallNotificationVibrate());
    } else {
      getSharedPrefs().setInCallNotificationVibrate(false);
    }
    if (pref.getInCallNotificationVolume() != null) {
      getSharedPrefs().setInCallNotificationVolume(pref.getInCallNotificationVolume());
    } else {
      getSharedPrefs().setInCallNotificationVolume(Integer.parseInt(
          this.getString(R.string.setting_default_in_call_notification_volume)));
    }
  }

  private void storeSystemPreferences(Pref preference) {
    // The two mute-override flags keep their previous values when absent, while a missing volume
    // resets to NO_VOLUME_MODIFIER.
    if (preference.isSysOverrideMutePriorityText() != null) {
      getSharedPrefs().setOverrideMutePriorityText(preference.isSysOverrideMutePriorityText());
    }
    if (preference.isSysOverrideMuteText() != null) {
      getSharedPrefs().setOverrideMuteStandardText(preference.isSysOverrideMuteText());
    }
    if (preference.getSysOverrideMutePriorityTextVolume() != null) {
      getSharedPrefs()
          .setOverrideMuteVolume(preference.getSysOverrideMutePriorityTextVolume());
    } else {
      getSharedPrefs().setOverrideMuteVolume(SytetixAudioManager.NO_VOLUME_MODIFIER);
    }
  }

  @Override
  public void handleShowIncomingCall() {
    if (shouldDisplayIncomingCallScreen()) {
      AbstractSytetixActivity abstractSytetixActivity = getCurrentActivity();
      // Unanswered active events are shown before the call screen when the active-event screen is
      // in use.
      if (useActiveEventScreen() && (SytetixNotification.getUnrespondedActiveEventsCount() > 0)) {
        abstractSytetixActivity.displayActiveEvents();
      }
      displayIncomingCall(getVoiceInfo().getCurrentCallNotif());
    }
  }

  private boolean shouldDisplayIncomingCallScreen() {
    // With no tracked activity there is nothing to show the call on.
    if (getAppLifecycleMonitor().getLastActivityFromStack() == null) {
      return false;
    }

    Class<? extends AbstractSytetixActivity> topActivityClass =
        getAppLifecycleMonitor().getLastActivityFromStack().getClass();

    // Shows the call only while one is being announced and the top screen is not the
    // active-events, voice or web view screen, which would otherwise be covered.
    return getVoiceInfo().displayingIncomingCall() && !topActivityClass
        .equals(getActiveEventsActivityClass()) && !topActivityClass
        .equals(getActiveVoiceActivityClass()) && !topActivityClass.equals(getWebViewActivityClass());
  }

  @Override
  public String getReminderToneFile() {
    return SytetixAppConfiguration.getSystemReminderTone();
  }

  @Override
  public boolean isNotificationReminders() {
    // Reminders are on when the system setting says so or the second element of the server version
    // is below 4; for example, a version list whose second element is 3 turns them on.
    return SytetixAppConfiguration.isSystemReminders() || (getServerVersion() != null
        && getServerVersion().get(1) < 4);
  }

  @Override
  public int getReminderToneDelay() {
    return SytetixAppConfiguration.getSystemReminderToneDelay();
  }

  @Override
  public int getReminderToneInterval() {
    // The interval is 0 whenever notification reminders are off.
    return isNotificationReminders() ? SytetixAppConfiguration.getSystemReminderToneInterval() : 0;
  }

  @Override
  public int getReminderToneMaxPlays() {
    return SytetixAppConfiguration.getSystemReminderToneMaxPlays();
  }

  private void rejectAnnouncedIncomingCall(CallNotification incomingCall) {
    // Unlike rejectIncomingCall, this is for a call whose ringtone and notifications have already
    // started, so both are stopped too.
    rejectIncomingCall(incomingCall);
    getIncomingCallNotifSvc().stopPlaying(false);
    SytetixNotification.cancelIncomingCallsNotifications(this);
  }

  private void rejectIncomingCall(CallNotification callNotif) {
    String callerUuid = callNotif.getCallerUuid();
    // The rejection is recorded locally with the caller's details before the server is told to
    // reject.
    getVoiceInfo().rejectIncomingCall(callerUuid, new BPartyInfo(callNotif));
    getProxy().voiceRejectCall(callerUuid);
  }

  @Override
  public void logOut() {
    // An announced call is rejected before logout so it does not keep ringing.
    CallNotification callNotif = voiceInfoManager.getCurrentCallNotif();
    if (null != callNotif) {
      rejectAnnouncedIncomingCall(callNotif);
    }
    super.logOut();
  }

  @Override
  public void onActivityCreated(AbstractSytetixActivity abstractSytetixActivity) {
    // Not used in One
  }

  @Override
  public PushData getPushData() {
    // This client supplies no push data.
    return null;
  }

  @Override
  public boolean relaunchActivityOnServiceRestart() {
    return true;
  }

  @Override
  public int getInCallAudioStream() {
    return AudioManager.STREAM_VOICE_CALL;
  }

  @Override
  public boolean canAddImagesFromGallery() {
    return false;
  }

  @Override
  public boolean shouldShowBackgroundDialog() {
    return true;
  }

  @Override
  public boolean canPlayReminder(int reminderType) {
    return true;
  }

  @Override
  public Class<? extends AbstractSytetixActivity> getSelectCustomNotificationsActivityClass() {
    // There is no screen for choosing custom notifications.
    return null;
  }

  @Override
  public boolean startSytetixServiceSticky() {
    return true;
  }

  @Override
  public boolean hasVoiceSupport() {
    return true;
  }

  @Override
  public boolean canRepostAlarmBanner() {
    return true;
  }
}
