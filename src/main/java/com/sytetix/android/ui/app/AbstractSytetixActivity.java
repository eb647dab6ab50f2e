package com.sytetix.android.ui.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.WindowManager;
import android.widget.Toast;

import com.sytetix.android.R;
import com.sytetix.android.lib.service.SytetixSharedPreferences;
import com.sytetix.android.lib.service.app.SytetixServiceProxy;
import com.sytetix.android.lib.storage.directory.DirectoryCache;
import com.sytetix.android.lib.storage.directory.DirectoryCacheMessageHandler;
import com.sytetix.android.lib.storage.voice.VoiceCallUser;
import com.sytetix.android.lib.system.ErrorReport;
import com.sytetix.android.lib.voice.VoiceInfoManager;
import com.sytetix.android.ui.interapp.actions.ActionInfo;
import com.sytetix.android.ui.notification.SytetixNotification;
import com.sytetix.android.ui.session.DisconnectedFragment;
import com.sytetix.android.ui.util.PermissionRequestManager;
import com.sytetix.android.util.AndroidOsUtil;

import com.sytetix.sip.SIPCallId;

import java.io.Serializable;
import java.util.logging.Logger;

/**
 * The base of the app's screens: the service's messages as they reach the current activity
 * (errors, logout, the disconnected state), moving on to the next screen by trigger with a
 * payload, links from other apps, the PIN lock on return, toasts and the error dialog, and the
 * permission callbacks.
 */
public abstract class AbstractSytetixActivity extends Activity {

    protected static Logger log = Logger.getLogger(AbstractSytetixActivity.class.getName());

    /** The payload a screen gets from the one that started it. */
    public static final String EXTRA_SERIALIZABLE_DATA = "com.sytetix.android.ui.SytetixIntentExtra";
    /** A link from another app that a screen is to act on. */
    public static final String EXTRA_INTER_APP_ACTION = "com.sytetix.android.ui.InterAppIntentAction";
    public static final String EXTRA_NOTIFICATION_TYPE = "com.sytetix.android.ui.NotificationType";
    public static final String EXTRA_NOTIFICATION_DATA = "com.sytetix.android.ui.NotificationData";

    public static final String LOGIN_TRIGGER = "login.trigger";
    public static final String NAVIGATION_TRIGGER = "navigation.trigger";

    private AlertDialog errorDialog;
    /** Whether the lock screen may cover this screen; see {@link #canDisplayLockScreen()}. */
    protected boolean canDisplayLockScreen = true;
    /** The microphone permission was asked for to place a call. */
    private boolean callAwaitsMicPermission;
    private DisconnectedFragment disconnectedFragment;

    public AbstractSytetixApplication getSytetixApp() {
        return AbstractSytetixApplication.getInstance();
    }

    public SytetixServiceProxy getProxy() {
        return AbstractSytetixApplication.getProxy();
    }

    public SytetixSharedPreferences getSharedPrefs() {
        return getSytetixApp().getSharedPrefs();
    }

    public VoiceInfoManager getVoiceInfo() {
        return getSytetixApp().getVoiceInfo();
    }

    public DirectoryCacheMessageHandler getDir() {
        return DirectoryCache.getDirectory();
    }

    public PresenceManager getPresenceManager() {
        return getSytetixApp().getPresenceManager();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setActivityTransaction();
        getSytetixApp().onActivityCreated(this);
    }

    /** How this screen comes in; the system's transition unless a screen sets its own. */
    protected void setActivityTransaction() {
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (getSytetixApp().stopPinLockTimer() && canDisplayPinLock() && getSytetixApp().isLoggedIn()) {
            log.info("Lock timeout passed: asking for the PIN");
            startActivity(new Intent(this, getSytetixApp().getPinLockScreenActivityClass()));
        } else if (canDisplayActiveEventsOnResume() && getSytetixApp().useActiveEventScreen()
                && getSytetixApp().getActiveEventsNotificationManager().getActiveEventCount() > 0) {
            displayActiveEvents();
        }
        showDisconnected(!getSytetixApp().isServerConnectionReady() && getSytetixApp().isLoggedIn(), null);
    }

    // ---------------------------------------------------------------- service messages

    /**
     * A service message for this screen. Errors shown to the user open the error dialog; a logout
     * returns to the login screen; a lost connection shows the disconnected state until the
     * connection is back.
     */
    public void handleVapMessage(int messageCode, Object obj) {
        switch (messageCode) {
            case 2:
                showDisconnected(false, null);
                break;
            case 106:
                showDisconnected(false, null);
                sessionReestablished();
                break;
            case 3:
                if (getSytetixApp().isLoggedIn()) {
                    showDisconnected(true, null);
                    disconnectedFromServer(null);
                }
                break;
            case 103:
                showDisconnected(true, (String) obj);
                disconnectedFromServer((String) obj);
                break;
            case 100:
                ErrorReport report = (ErrorReport) obj;
                if (report.isShowToUser()) {
                    error(report.getErrorMessage());
                }
                break;
            case 102:
                returnToLogin(null);
                break;
            case 109:
                returnToLogin((String) obj);
                break;
            default:
                break;
        }
    }

    /** The connection to the server was lost while logged in; the reason, or null. */
    public void disconnectedFromServer(String errorMessage) {
    }

    /** The session continues after a reconnection. */
    public void sessionReestablished() {
    }

    /** The server is busy with another login of this app. */
    public void serverBusy(boolean busy) {
    }

    /** The device's Wi-Fi came up or went down; a call screen rescues its call meanwhile. */
    public void toggleWifiConnection(boolean isWifiOn) {
    }

    private void showDisconnected(boolean show, String reason) {
        if (show && disconnectedFragment == null) {
            disconnectedFragment = DisconnectedFragment.newInstance(reason != null ? reason : getString(R.string.conn_status_disconnected), true);
            getFragmentManager().beginTransaction().add(android.R.id.content, disconnectedFragment).commitAllowingStateLoss();
        } else if (!show && disconnectedFragment != null) {
            getFragmentManager().beginTransaction().remove(disconnectedFragment).commitAllowingStateLoss();
            disconnectedFragment = null;
        }
    }

    private void returnToLogin(String reason) {
        if (getClass().equals(getSytetixApp().getLoginActivityClass())) {
            if (reason != null) {
                error(reason);
            }
            return;
        }
        Intent intent = new Intent(this, getSytetixApp().getLoginActivityClass());
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
        if (reason != null) {
            intent.putExtra(EXTRA_SERIALIZABLE_DATA, reason);
        }
        startActivity(intent);
        finish();
    }

    /** Logs the user out; the service's 102 then returns to the login screen. */
    public void performLogout(ActionInfo actionInfo) {
        getSytetixApp().logOut();
    }

    // ---------------------------------------------------------------- going on to other screens

    /**
     * The screen a trigger leads to, or null; each screen maps the triggers it starts.
     */
    protected Class<? extends AbstractSytetixActivity> getNextActivity(String trigger) {
        return null;
    }

    public void startNextActivity(String trigger) {
        startNextActivity(trigger, null, false, false);
    }

    public void startNextActivity(String trigger, boolean finishCurrent) {
        startNextActivity(trigger, null, finishCurrent, false);
    }

    public void startNextActivity(String trigger, Serializable payload) {
        startNextActivity(trigger, payload, false, false);
    }

    public void startNextActivity(String trigger, Serializable payload, boolean finishCurrent, boolean clearStack) {
        startNextActivity(trigger, payload, 0, null, finishCurrent, clearStack);
    }

    public void startNextActivity(String trigger, Serializable payload, int notificationType, Serializable notificationData,
                                  boolean finishCurrent, boolean clearStack) {
        Intent intent = new Intent(this, getNextActivity(trigger));
        if (notificationType != 0) {
            intent.putExtra(EXTRA_NOTIFICATION_TYPE, notificationType);
            intent.putExtra(EXTRA_NOTIFICATION_DATA, notificationData);
        }
        ActionInfo action = getInterAppActionInfo();
        if (action != null && shouldPropagateInterAppAction()) {
            intent.putExtra(EXTRA_INTER_APP_ACTION, action);
        }
        startActivity(intent, payload, finishCurrent, clearStack, false);
    }

    public void startActivity(Class<? extends AbstractSytetixActivity> activityClass, boolean finishCurrent) {
        startActivity(activityClass, null, finishCurrent, false, false);
    }

    /** Starts the screen with the payload. */
    public void startActivity(Class<? extends AbstractSytetixActivity> activityClass, Serializable payload,
                              boolean finishCurrent, boolean clearStack, boolean newTask) {
        startActivity(new Intent(this, activityClass), payload, finishCurrent, clearStack, newTask);
    }

    private void startActivity(Intent intent, Serializable payload, boolean finishCurrent, boolean clearStack, boolean newTask) {
        if (payload != null) {
            intent.putExtra(EXTRA_SERIALIZABLE_DATA, payload);
        }
        if (clearStack) {
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
        } else if (newTask) {
            // a task of its own: a call's screen comes back by its task (a swap moves the other's task back)
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
        }
        log.info("Starting " + intent.getComponent().getShortClassName());
        startActivity(intent);
        if (finishCurrent) {
            finish();
        }
    }

    /** The payload this screen was started with, or null. */
    public Serializable getExtraSerializableData() {
        return getIntent() != null ? getIntent().getSerializableExtra(EXTRA_SERIALIZABLE_DATA) : null;
    }

    public void replaceExtraSerializableData(Serializable data) {
        getIntent().putExtra(EXTRA_SERIALIZABLE_DATA, data);
    }

    protected int getNotificationType() {
        return getIntent() != null ? getIntent().getIntExtra(EXTRA_NOTIFICATION_TYPE, 0) : 0;
    }

    protected Serializable getNotificationData() {
        return getIntent() != null ? getIntent().getSerializableExtra(EXTRA_NOTIFICATION_DATA) : null;
    }

    /** Brings this screen back to the front. */
    public void bringMeToFront() {
        bringMeToFront(new Intent(this, getClass()));
    }

    public void bringMeToFront(Intent intent) {
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        startActivity(intent);
    }

    /** Restarts the app from its launcher screen, after an unexpected error. */
    public void startLauncherActivity(String reason) {
        log.severe("Restarting the app: " + reason);
        Intent intent = new Intent(this, getSytetixApp().getSplashScreenActivityClass());
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    /** Blind transfer: the call being transferred goes to the number. */
    public void transferCall(String number) {
        getProxy().voiceBlindTransfer(getVoiceInfo().getTransferredCall(), number);
    }

    /** Attended transfer: the call being transferred is joined with the given (consultation) call. */
    public void transferCall(SIPCallId targetCallId) {
        getProxy().voiceAttendedTransfer(getVoiceInfo().getTransferredCall(), targetCallId);
    }

    /**
     * Opens the voice screen (trigger "voice.trigger") to place the call. Refused while an incoming
     * call is announced, and with a toast while the most calls go on already.
     *
     * @return whether the voice screen opens
     */
    public boolean startOutgoingCall(VoiceCallUser callUser, boolean finishCurrent) {
        if (getVoiceInfo().displayingIncomingCall()) {
            log.info("Not calling while an incoming call is announced");
            return false;
        }
        if (getVoiceInfo().maxCallsReached()) {
            toastShort(getString(R.string.voice_call_max_ongoing));
            return false;
        }
        startNextActivity("voice.trigger", callUser, finishCurrent, false);
        return true;
    }

    /** Places the call the screen prepared once the microphone may be used, asking for it first. */
    public void checkMicPermissionAndMakeCall() {
        if (PermissionRequestManager.hasMicrophonePermission(this)) {
            makeCallWithPermissionGranted();
        } else {
            callAwaitsMicPermission = true;
            PermissionRequestManager.askMicrophonePermission(this);
        }
    }

    /** Places the call the screen prepared; the microphone may be used. */
    public void makeCallWithPermissionGranted() {
    }

    /**
     * Places the call of that kind, as a screen with several kinds of calls names them, once the
     * microphone may be used.
     *
     * @return whether the call was placed
     */
    public boolean makeCallWithPermissionGranted(Enum callType) {
        return false;
    }

    /** A call ended (its SIP call id). */
    public void onCallFinished(String callId) {
    }

    /** A call was missed: it is notified, with its sound, on whichever screen is in front. */
    public void onMissedCall() {
        SytetixNotification.notifyForMissedCalls();
    }

    /** The missed calls were seen. */
    public void onMissedCallsReset() {
    }

    /** Whether the banner leading back to the call going on shows over this screen. */
    public boolean shouldShowReturnToCallBanner() {
        return true;
    }

    /** Brings the voice screen of the call (its SIP call id) to the front. */
    protected void bringVoiceActivityToFront(String callId) {
        Intent intent = new Intent("com.sytetix.library.VoiceReqs");
        intent.putExtra("voiceDstId", callId);
        intent.putExtra("voiceMsgType", 1);
        intent.putExtra("voiceReq", 0x20);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    // ---------------------------------------------------------------- links from other apps

    /** The link from another app this screen is to act on, or null. */
    public ActionInfo getInterAppActionInfo() {
        return getIntent() != null ? (ActionInfo) getIntent().getSerializableExtra(EXTRA_INTER_APP_ACTION) : null;
    }

    protected void clearInterAppActionInfo() {
        if (getIntent() != null) {
            getIntent().removeExtra(EXTRA_INTER_APP_ACTION);
        }
    }

    /** Whether the link goes on to the next screen. */
    protected boolean shouldPropagateInterAppAction() {
        return getInterAppActionInfo() != null;
    }

    public boolean openUri(Uri uri) {
        return openUri(uri, false);
    }

    public boolean openUri(Uri uri, boolean finishCurrentActivity) {
        return getSytetixApp().openUri(uri, finishCurrentActivity);
    }

    // ---------------------------------------------------------------- what a screen allows

    public boolean canDisplayPinLock() {
        return true;
    }

    public boolean canDisplayLockScreen() {
        return canDisplayLockScreen;
    }

    /** Shows this screen over the device's lock screen and turns the screen on. */
    protected void disableScreenLock() {
        if (AndroidOsUtil.isAtLeast(Build.VERSION_CODES.O_MR1)) {
            setShowWhenLocked(true);
            setTurnScreenOn(true);
        } else {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        }
    }

    /** Closes the app's lock screen, if it shows. */
    protected void finishLockScreen() {
        AbstractSytetixActivity lockScreen = getSytetixApp().getLockScreenActivity();
        if (lockScreen != null) {
            lockScreen.finish();
        }
        getSytetixApp().setScreenLocked(false);
    }

    /** Asks for the PIN when the lock timeout has passed and this screen allows it; returns whether it does. */
    protected boolean displayPinLockIfAvailable() {
        if (canDisplayPinLock() && getSytetixApp().isLoggedIn() && getSytetixApp().stopPinLockTimer()) {
            startActivity(new Intent(this, getSytetixApp().getPinLockScreenActivityClass()));
            return true;
        }
        return false;
    }

    /** Whether this screen is the one the user sees. */
    protected boolean amIInForeground() {
        return getSytetixApp().getCurrentActivity() == this && !getSytetixApp().isBackgrounded();
    }

    /** Whether the lifecycle monitor counts this screen. */
    public boolean canBeAddedToLifecycle() {
        return true;
    }

    public boolean canDisplayActiveEventsOnResume() {
        return true;
    }

    public boolean shouldDisableReminders() {
        return false;
    }

    public boolean canAutoconfig() {
        return true;
    }

    protected boolean doesPermitInAppMessaging() {
        return true;
    }

    /** Shows the alarms waiting for an answer; the screen already open takes the new intent. */
    public void displayActiveEvents() {
        Intent intent = new Intent(this, getSytetixApp().getActiveEventsActivityClass());
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        startActivity(intent);
    }

    // ---------------------------------------------------------------- toasts and errors

    public void toastShort(String text) {
        Toast.makeText(this, text, Toast.LENGTH_SHORT).show();
    }

    public void toastShortAndFinish(String text) {
        toastShort(text);
        finish();
    }

    /** Shows the error in a dialog. */
    public void error(String message) {
        if (isFinishing()) {
            return;
        }
        if (errorDialog != null) {
            errorDialog.dismiss();
        }
        errorDialog = new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, null)
                .setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        // the dialog that replaced this one stays the one shown
                        if (errorDialog == dialog) {
                            errorDialog = null;
                        }
                    }
                })
                .show();
    }

    protected boolean isErrorDialogVisible() {
        return errorDialog != null && errorDialog.isShowing();
    }

    protected void dismissErrorDialog() {
        if (errorDialog != null) {
            errorDialog.dismiss();
        }
    }

    // ---------------------------------------------------------------- permissions

    /** The dialog telling that the app needs its storage, while it shows. */
    protected AlertDialog manageStorageDialog;

    public void onStoragePermissionGranted() {
    }

    /** Tells the user the app needs its storage; closing that counts as dismissing the request. */
    public void onStoragePermissionDenied() {
        manageStorageDialog = new AlertDialog.Builder(this)
                .setMessage(R.string.permission_storage_needed)
                .setPositiveButton(android.R.string.ok, null)
                .setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        manageStorageDialog = null;
                        managePermissionRequestDismissal();
                    }
                })
                .show();
    }

    public void onCameraPermissionGranted() {
    }

    public void onCameraPermissionDenied() {
    }

    public void onMicrophonePermissionGranted() {
        if (callAwaitsMicPermission) {
            callAwaitsMicPermission = false;
            makeCallWithPermissionGranted();
        }
    }

    public void onMicrophonePermissionDenied() {
        callAwaitsMicPermission = false;
    }

    public void onLocationPermissionGranted() {
    }

    public void onLocationPermissionDenied() {
    }

    public void onReadPhoneStatePermissionGranted() {
    }

    public void onReadPhoneStatePermissionDenied() {
    }

    public void onIgnoreBatteryPermissionGranted() {
    }

    public void onIgnoreBatteryPermissionDenied() {
    }

    /** A permission request was closed without an answer. */
    public void managePermissionRequestDismissal() {
    }

    /** Screens with navigation buttons enable them here. */
    public void enableNavigationButtons(boolean enable) {
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        PermissionRequestManager.onRequestPermissionsResult(this, requestCode, permissions, grantResults);
    }
}
