package com.sytetix.android.ui.app;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.sytetix.android.R;
import com.sytetix.android.lib.service.SytetixSharedPreferences;
import com.sytetix.android.lib.service.app.ReconnectionCredentials;
import com.sytetix.android.lib.service.app.SytetixServiceProxy;
import com.sytetix.android.lib.service.server.SytetixService;
import com.sytetix.android.lib.service.server.SytetixServiceRunConfiguration;
import com.sytetix.android.lib.storage.alarm.AlarmStorage;
import com.sytetix.android.lib.storage.chat.ChatStorage;
import com.sytetix.android.lib.storage.directory.DirectoryCache;
import com.sytetix.android.lib.storage.preference.PreferenceStorage;
import com.sytetix.android.lib.voice.VoiceInfoManager;
import com.sytetix.android.ui.alarms.ActiveEventsNotificationManager;
import com.sytetix.android.ui.alarms.WebViewActivity;
import com.sytetix.android.ui.configuration.SytetixConfigManager;
import com.sytetix.android.ui.interapp.InterappLogout;
import com.sytetix.android.ui.interapp.actions.ActionSettings;
import com.sytetix.android.ui.navigation.AbstractNavigationActivity;
import com.sytetix.android.ui.navigation.BaseNavigationActivity;
import com.sytetix.android.ui.notification.AbstractDndManager;
import com.sytetix.android.ui.session.LoginRequestTracker;
import com.sytetix.android.ui.util.LocalResourceUtil;
import com.sytetix.android.ui.util.SytetixAudioManager;
import com.sytetix.android.ui.voice.service.IncomingCallNotificationService;
import com.sytetix.protocol.util.DateUtil;
import com.sytetix.protocol.util.StringUtil;
import com.sytetix.protocol.vap.ProtocolUtil;
import com.sytetix.protocol.vap.datamodel.AppInfo;
import com.sytetix.protocol.vap.datamodel.Pref;
import com.sytetix.protocol.vap.datamodel.PushData;
import com.sytetix.protocol.vap.datamodel.SytetixCaseInsensitiveString;
import com.sytetix.protocol.vap.datamodel.User;
import com.sytetix.protocol.vap.message.Confirm;
import com.sytetix.protocol.vap.message.LoginResponse;
import com.sytetix.protocol.vap.message.OptionResponse;
import com.sytetix.protocol.vap.message.PrefResponse;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Stack;
import java.util.logging.Logger;

/**
 * The application of a Sytetix app: it starts and binds {@link SytetixService}, takes the
 * service's messages on the main thread (processIncomingMessage, then handleActivityMessage to the
 * current activity), keeps the session (logged-in user, PIN, server connection state), the
 * configuration manager, the lifecycle monitor and the navigation stacks. The app names its
 * screens through the class getters.
 */
public abstract class AbstractSytetixApplication extends Application {

    private static Logger log = Logger.getLogger(AbstractSytetixApplication.class.getName());

    /** The feature number of patients, as the configuration lists its features. */
    public static final int FEATURE_PATIENTS = 2;

    /** The lock timeout when the configuration sets none. */
    private static final long DEFAULT_PIN_LOCK_TIMEOUT_MILLIS = 5 * 60 * 1000;

    public enum ServerConnectionState {
        /** no connection to the server */
        DISCONNECTED,
        /** connected, nobody logged in */
        READY,
        /** a login is on its way */
        BUSY,
        /** connected and logged in */
        AUTHENTICATED
    }

    private static AbstractSytetixApplication instance;
    private static SytetixServiceProxy proxy;
    private static List<Integer> serverVersion;

    protected ApplicationLifecycleMonitor alm;
    protected SytetixConfigManager configManager;
    protected AbstractSytetixActivity currentActivity;
    protected Map<String, Stack<AbstractSytetixActivity>> mStacks;
    protected Uri openUriOnNextActivity;
    /** A logout that reached a screen going away; the next screen in front returns to the login screen. */
    private Message logoutForNextActivity;
    protected boolean shouldTriggerLateLockScreen;
    protected VoiceInfoManager voiceInfoManager;
    protected ActiveEventsNotificationManager activeEventsNotificationManager;

    private SytetixSharedPreferences sharedPrefs;
    private final PreferenceStorage preferenceStorage = new PreferenceStorage();
    private SytetixAudioManager sytetixAudioManager;
    private AbstractDndManager dndManager;
    private PresenceManager presenceManager;
    private IncomingCallNotificationService incomingCallNotifSvc;
    private final DiagnosticCode diagnosticCode = new DiagnosticCode();
    private volatile ServerConnectionState serverConnectionState = ServerConnectionState.DISCONNECTED;
    private User loggedInUser;
    private String sessionToken;
    private String pin;
    private boolean screenLocked;
    private boolean pinLockRequired;
    private boolean editShiftStarted;
    private final Handler handler = new Handler(Looper.getMainLooper());

    private final Runnable pinLockTimeout = new Runnable() {
        @Override
        public void run() {
            log.info("PIN lock timeout reached");
            pinLockRequired = true;
        }
    };

    /** The service's messages arrive here, on the main thread. */
    private final Handler serviceHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            if (processIncomingMessage(msg)) {
                handleActivityMessage(msg.what, msg.obj);
            }
        }
    };

    public static AbstractSytetixApplication getInstance() {
        return instance;
    }

    public static SytetixServiceProxy getProxy() {
        return proxy;
    }

    /** The server's version (major, minor, patch) as its confirm told it, or null before. */
    public static List<Integer> getServerVersion() {
        return serverVersion;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        SytetixSharedPreferences.init(this);
        sharedPrefs = SytetixSharedPreferences.getInstance();
        voiceInfoManager = VoiceInfoManager.getInstance();
        sytetixAudioManager = new SytetixAudioManager(this);
        incomingCallNotifSvc = new IncomingCallNotificationService(this);
        dndManager = createDoNotDisturbManager();
        initApplicationLifecycleMonitor();
        initNavigationHistory();
        DateUtil.deviceTimeFormat = context -> android.text.format.DateFormat.getTimeFormat((Context) context);
        proxy = new SytetixServiceProxy(this, serviceHandler);
        presenceManager = new PresenceManager(proxy);
        DirectoryCache.getDirectory().setProxy(proxy);
        configManager = createSytetixConfigManager();
        activeEventsNotificationManager = createActiveEventsNotificationManager();
        startSytetixService();
        initializeComponents();
    }

    /** Starts the service with the app's run configuration and binds to it. */
    protected void startSytetixService() {
        Intent intent = new Intent(this, SytetixService.class);
        intent.putExtra(SytetixService.EXTRA_RUN_CONFIGURATION, buildSytetixServiceRunConfiguration(getAppName()));
        startService(intent);
        proxy.bind();
    }

    protected SytetixServiceRunConfiguration buildSytetixServiceRunConfiguration(String appName) {
        return new SytetixServiceRunConfiguration(appName);
    }

    /** Creates the activity tracker alm and registers it. */
    protected abstract void initApplicationLifecycleMonitor();

    /** Tracks the foreground activity and runs the PIN lock timer while the app is away. */
    protected ApplicationLifecycleMonitor.Listener getApplicationLifecycleMonitorListener() {
        return new ApplicationLifecycleMonitor.Listener() {
            @Override
            public void onNewActivityInForeground(AbstractSytetixActivity activity) {
                currentActivity = activity;
                if (openUriOnNextActivity != null && !(activity instanceof com.sytetix.android.ui.session.AbstractSplashScreenActivity)) {
                    Uri uri = openUriOnNextActivity;
                    openUriOnNextActivity = null;
                    openUri(uri, false);
                }
                if (logoutForNextActivity != null && !(activity instanceof com.sytetix.android.ui.session.AbstractSplashScreenActivity)) {
                    Message logout = logoutForNextActivity;
                    logoutForNextActivity = null;
                    activity.handleVapMessage(logout.what, logout.obj);
                }
            }

            @Override
            public void onAppBackgrounded() {
                startPinLockTimer();
            }
        };
    }

    /** Hears the configuration manager on behalf of the current activity. */
    protected SytetixConfigManager.Listener getConfigManagerListener() {
        return new SytetixConfigManager.Listener() {
            @Override
            public void onConfigured(SytetixSharedPreferences prevSharedPrefs, boolean autoconfigureTypeChanged) {
                if (currentActivity instanceof SytetixConfigManager.Listener) {
                    ((SytetixConfigManager.Listener) currentActivity).onConfigured(prevSharedPrefs, autoconfigureTypeChanged);
                }
            }

            @Override
            public void onAutoConfigError(String autoConfigAddress) {
                if (currentActivity instanceof SytetixConfigManager.Listener) {
                    ((SytetixConfigManager.Listener) currentActivity).onAutoConfigError(autoConfigAddress);
                }
            }
        };
    }

    public void initNavigationHistory() {
        mStacks = new HashMap<String, Stack<AbstractSytetixActivity>>();
    }

    public void resetNavigationHistory() {
        for (Stack<AbstractSytetixActivity> stack : mStacks.values()) {
            stack.clear();
        }
    }

    /**
     * The app's own handling of a service message, before the current activity sees it; returns
     * whether the activity gets it too.
     */
    protected boolean processIncomingMessage(Message msg) {
        switch (msg.what) {
            case 2:
                if (serverConnectionState == ServerConnectionState.DISCONNECTED) {
                    serverConnectionState = ServerConnectionState.READY;
                }
                break;
            case 3:
                if (isLoggedIn() && serverConnectionState != ServerConnectionState.DISCONNECTED) {
                    getDndManager().playAllowedDisconnectedSound(LocalResourceUtil.getResourceUri(this, R.raw.beep_twice));
                }
                serverConnectionState = ServerConnectionState.DISCONNECTED;
                LoginRequestTracker.INSTANCE.reset();
                break;
            case 101:
                loggedIn((LoginResponse) msg.obj);
                break;
            case 102:
            case 109:
                if (isLoggedIn()) {
                    loggedOut();
                }
                // a splash that started the next screen ignores it: the next screen returns to the login screen
                if (currentActivity != null && currentActivity.isFinishing()) {
                    logoutForNextActivity = Message.obtain(msg);
                }
                break;
            case 12: // a request could not be sent: a login among them is no longer on its way
            case 100:
                LoginRequestTracker.INSTANCE.reset();
                if (serverConnectionState == ServerConnectionState.BUSY) {
                    serverConnectionState = ServerConnectionState.READY;
                }
                break;
            case 106:
                serverConnectionState = isLoggedIn() ? ServerConnectionState.AUTHENTICATED : ServerConnectionState.READY;
                break;
            case 110:
                loggedInServerResync();
                break;
            case 111:
                serverVersion = ProtocolUtil.getVersion(((Confirm) msg.obj).getServerVersion());
                break;
            case 603:
                if (isLoggedIn()) {
                    updateSipAccount(loggedInUser, ((com.sytetix.protocol.vap.message.DirectoryUpdate) msg.obj).getNodes());
                }
                DirectoryCache.getDirectory().handleVapMessage(msg.what, msg.obj);
                break;
            case 701:
                processPreferenceResponse((PrefResponse) msg.obj);
                break;
            case 614:
                preferenceStorage.setMyContacts(((OptionResponse) msg.obj).getContacts());
                break;
            case 200:
            case 201:
            case 202:
                if (msg.what == 200) {
                    // a chat from another person sounds as Do Not Disturb allows
                    getDndManager().playAllowedChatSound(false, R.raw.reminder);
                }
                ChatStorage.getInstance().processMessage(msg.what, msg.obj, getLoggedInUserId());
                break;
            default:
                DirectoryCache.getDirectory().handleVapMessage(msg.what, msg.obj);
                break;
        }
        // the alarm manager takes the alarm codes (300-304), and the failed sends (12, 100) and
        // the resumed session (106) after which it sends again
        activeEventsNotificationManager.processIncomingMessage(this, msg);
        return true;
    }

    /** Hands the message to the current activity. */
    public abstract void handleActivityMessage(int msgType, Object msg);

    protected void processPreferenceResponse(PrefResponse prefResponse) {
        preferenceStorage.setSystemPreferences(prefResponse.getSystem());
        if (prefResponse.getUser() != null) {
            processUserPreferences(prefResponse.getUser());
        }
    }

    /** Applies the preferences the user stored on the server. */
    public abstract void processUserPreferences(Pref pref);

    // ---------------------------------------------------------------- session

    public ServerConnectionState getServerConnectionState() {
        return serverConnectionState;
    }

    public boolean isServerConnectionReady() {
        return serverConnectionState != ServerConnectionState.DISCONNECTED;
    }

    public boolean isLoggedIn() {
        return loggedInUser != null;
    }

    public User getLoggedInUser() {
        return loggedInUser;
    }

    /** The id of the logged-in user, or null when nobody is logged in. */
    public String getLoggedInUserId() {
        return loggedInUser != null ? loggedInUser.getUserId() : null;
    }

    public String getSessionToken() {
        return sessionToken;
    }

    /** Logs in with the user name and password. */
    public void login(SytetixCaseInsensitiveString username, String password) throws IOException {
        sendLogin(username, password, null);
    }

    /** Logs in again with the stored reconnection credentials. */
    public void loginWithCredentials() throws IOException {
        ReconnectionCredentials creds = ReconnectionCredentials.retrieveCredentials(this);
        if (creds == null) {
            throw new IOException("No stored credentials");
        }
        setPin(creds.pin);
        sendLogin(new SytetixCaseInsensitiveString(creds.userName), null, creds.sessionToken);
    }

    private void sendLogin(SytetixCaseInsensitiveString username, String password, String token) throws IOException {
        AppInfo appInfo = new AppInfo(getString(R.string.fully_qualified_app_name), getString(R.string.fully_qualified_app_version));
        if (token != null) {
            proxy.logInWithSessionToken(username, token, appInfo);
        } else {
            proxy.logIn(username, password, appInfo);
        }
        LoginRequestTracker.INSTANCE.loginRequestSent();
        serverConnectionState = ServerConnectionState.BUSY;
    }

    /** The server accepted a login: the session starts. */
    public void loggedIn(LoginResponse loginResponse) {
        LoginRequestTracker.INSTANCE.reset();
        loggedInUser = loginResponse.getUser();
        sessionToken = loginResponse.getSessionToken();
        serverConnectionState = ServerConnectionState.AUTHENTICATED;
        DirectoryCache.getDirectory().setLoggedInUser(loggedInUser);
        proxy.requestPreferences();
        proxy.requestWctpHistory();
        proxy.requestOptions();
        if (InterappLogout.INSTANCE.getActionInfo() != null) {
            // a forced logout from another app waited for the server
            logOut();
        } else {
            InterappLogout.INSTANCE.reset();
        }
    }

    /** Logs out: the announced calls are the app's to reject first. */
    public void logOut() {
        try {
            proxy.logOut();
            InterappLogout.INSTANCE.logoutRequestSent();
        } catch (IOException e) {
            log.warning("Logout not sent: " + e.getMessage());
            loggedOut();
        }
    }

    /** The session ended. */
    public void loggedOut() {
        loggedInUser = null;
        sessionToken = null;
        pin = null;
        pinLockRequired = false;
        handler.removeCallbacks(pinLockTimeout);
        if (serverConnectionState != ServerConnectionState.DISCONNECTED) {
            serverConnectionState = ServerConnectionState.READY;
        }
        ReconnectionCredentials.clearCredentials(this);
        cleanupStorages();
        // a logout asked by another app returns to it
        String xSuccess = InterappLogout.INSTANCE.loggedOut();
        if (xSuccess != null) {
            openUri(Uri.parse(xSuccess), false, true);
        }
    }

    protected void cleanupStorages() {
        DirectoryCache.getDirectory().clear();
        preferenceStorage.setSystemPreferences(null);
        AlarmStorage.getInstance().clear();
        ChatStorage.getInstance().clear();
        activeEventsNotificationManager.clearAlarms(this);
    }

    /** After a reconnection or a state mismatch, fetches again what the session shows. */
    public void loggedInServerResync() {
        if (isLoggedIn()) {
            proxy.requestPreferences();
            proxy.requestWctpHistory();
        }
    }

    public String getReconnectErrorReason(String errorMessage) {
        return getString(R.string.reconnect_error_reason, errorMessage);
    }

    public PresenceManager getPresenceManager() {
        return presenceManager;
    }

    // ---------------------------------------------------------------- PIN and screen lock

    public String getPin() {
        return pin;
    }

    /** Sets the PIN and keeps it with the reconnection credentials. */
    public void setPin(String pin) {
        this.pin = pin;
        ReconnectionCredentials creds = ReconnectionCredentials.retrieveCredentials(this);
        if (creds != null) {
            ReconnectionCredentials.storeCredentials(this, new ReconnectionCredentials(creds.userName, creds.domain, creds.sessionToken, pin));
        }
    }

    /** The PIN lock is due once the app stayed away for the lock timeout with a PIN set. */
    public void startPinLockTimer() {
        if (isLoggedIn() && pin != null) {
            handler.removeCallbacks(pinLockTimeout);
            handler.postDelayed(pinLockTimeout, getPinLockTimeoutMillis());
        }
    }

    /** True when the lock timeout has passed, so the next screen to show asks for the PIN. */
    public boolean isPinLockRequired() {
        return pinLockRequired;
    }

    /** Stops the timer; returns true when the lock timeout had passed, so the PIN is asked. */
    public boolean stopPinLockTimer() {
        handler.removeCallbacks(pinLockTimeout);
        boolean required = pinLockRequired;
        pinLockRequired = false;
        return required;
    }

    /** The configuration's "pin_lock_timeout_seconds", or five minutes. */
    public long getPinLockTimeoutMillis() {
        String seconds = sharedPrefs.getSharedPrefs().getString("pin_lock_timeout_seconds", null);
        return seconds != null ? Long.parseLong(seconds) * 1000 : DEFAULT_PIN_LOCK_TIMEOUT_MILLIS;
    }

    public boolean isScreenLocked() {
        return screenLocked;
    }

    public void setScreenLocked(boolean isLocked) {
        screenLocked = isLocked;
    }

    public boolean shouldTriggerLateLockScreen() {
        return shouldTriggerLateLockScreen;
    }

    public boolean isEditShiftStarted() {
        return editShiftStarted;
    }

    public void setEditShiftStarted(boolean editShiftStarted) {
        this.editShiftStarted = editShiftStarted;
    }

    // ---------------------------------------------------------------- the rest of the app

    public SytetixServiceProxy getServiceProxy() {
        return proxy;
    }

    public SytetixSharedPreferences getSharedPrefs() {
        return sharedPrefs;
    }

    public SytetixConfigManager getConfigManager() {
        return configManager;
    }

    public ApplicationLifecycleMonitor getAppLifecycleMonitor() {
        return alm;
    }

    /** The activity last in front, or null once the app has none left. */
    public AbstractSytetixActivity getCurrentActivity() {
        return alm.getLastActivityFromStack() != null ? currentActivity : null;
    }

    public VoiceInfoManager getVoiceInfo() {
        return voiceInfoManager;
    }

    /** Rings, vibrates and notifies for the incoming call. */
    public IncomingCallNotificationService getIncomingCallNotifSvc() {
        return incomingCallNotifSvc;
    }

    public DiagnosticCode getDiagnosticCode() {
        return diagnosticCode;
    }

    /** The call screen. */
    public abstract Class<? extends AbstractSytetixActivity> getActiveVoiceActivityClass();

    /** Keeps Wi-Fi awake (during a call), or lets it sleep again. */
    public void enableWifiLock(boolean enable) {
    }

    /** The lock screen, while it shows. */
    public AbstractSytetixActivity getLockScreenActivity() {
        return alm.getActivityFromStack(getLockScreenActivityClass());
    }

    /**
     * Brings the screen below the newest one of the class to the front, or the home screen when
     * there is none, leaving that screen behind (a call screen whose call goes on).
     */
    public void bringNextActivityToFront(Class<? extends AbstractSytetixActivity> activityClass) {
        AbstractSytetixActivity previous = alm.getPrevStackedActivity(activityClass);
        if (previous != null) {
            previous.bringMeToFront();
        } else if (currentActivity != null) {
            currentActivity.startActivity(new Intent(currentActivity, getHomeScreenActivityClass()));
        }
    }

    public ActiveEventsNotificationManager getActiveEventsNotificationManager() {
        return activeEventsNotificationManager;
    }

    /** Whether a new alarm opens the active events screen. */
    public boolean useActiveEventScreen() {
        return true;
    }

    /** The web view screen that is open, or null. */
    public AbstractSytetixActivity getWebViewActivity() {
        return alm.getActivityFromStack(getWebViewActivityClass());
    }

    public Class<? extends AbstractSytetixActivity> getWebViewActivityClass() {
        return WebViewActivity.class;
    }

    /** The administrator's system preferences from the server. */
    public PreferenceStorage getPreferenceStorage() {
        return preferenceStorage;
    }

    public SytetixAudioManager getSytetixAudioManager() {
        return sytetixAudioManager;
    }

    /** Decides which sounds play while Android's Do Not Disturb is on. */
    public AbstractDndManager getDndManager() {
        return dndManager;
    }

    /** Whether a sound may play on the ring stream while the ringer is off; not by default. */
    public boolean canPlayThroughVibrateWithBluetooth() {
        return false;
    }

    public boolean isBackgrounded() {
        return alm.isBackgrounded();
    }

    /** True when the configuration lists the patients feature. */
    public boolean isPatientFeatureSupported() {
        return sharedPrefs.isFeatureSupported(FEATURE_PATIENTS);
    }

    /** The call history opened on its own for another app's link. */
    public abstract Class<? extends AbstractSytetixActivity> getModalCallHistoryActivityClass();

    /** The navigation screen when it is open, or null. */
    public AbstractSytetixActivity getNavigationActivityFromStack() {
        return alm.getActivityFromStack(getNavigationActivityClass());
    }

    /** The settings of the link from another app that the navigation screen runs, or null. */
    public ActionSettings getNavigationActionSettings() {
        AbstractSytetixActivity navigation = getNavigationActivityFromStack();
        return navigation instanceof AbstractNavigationActivity ? ((AbstractNavigationActivity) navigation).getCurrentActionSettings() : null;
    }

    /**
     * Closes the call history that another app's link opened on its own (modal), with the screen
     * opened over it, and puts the link back to the normal mode. When returnToCaller, the calling
     * app's x-cancel link opens.
     */
    public void cancelModalActivity(boolean returnToCaller) {
        AbstractSytetixActivity modal = alm.getActivityFromStack(getModalCallHistoryActivityClass());
        // the screen itself says whether it runs modal
        if (!(modal instanceof BaseNavigationActivity) || !((BaseNavigationActivity) modal).isModalActivity()) {
            return;
        }
        log.info("Closing the modal call history");
        if (currentActivity != null && currentActivity != modal) {
            currentActivity.finish();
        }
        modal.finish();
        ActionSettings settings = getNavigationActionSettings();
        if (settings != null) {
            settings.setMode(ActionSettings.RunMode.NORMAL);
            if (returnToCaller && !StringUtil.isNullOrEmpty(settings.getXCancel())) {
                openUri(Uri.parse(settings.getXCancel()), false, true);
            }
        }
    }

    /** The profile screen of another user. */
    public abstract Class<? extends AbstractSytetixActivity> getUserProfileActivityClass();

    /** The profile screen of a role. */
    public abstract Class<? extends AbstractSytetixActivity> getRoleProfileActivityClass();

    /** The in-call notification settings screen. */
    public abstract Class<? extends AbstractSytetixActivity> getIncallNotificationActivityClass();

    /** The chat screen. */
    public abstract Class<? extends AbstractSytetixActivity> getChatActivityClass();

    public String getLaunchActivityClassName() {
        return getSplashScreenActivityClass().getName();
    }

    public boolean openUri(Uri uri, boolean finishCurrentActivity) {
        return openUri(uri, finishCurrentActivity, false);
    }

    /**
     * Opens a link: the app's own links go to the splash screen, which runs their action; any
     * other opens in the app that handles it, in a new task when asked.
     */
    public boolean openUri(Uri uri, boolean finishCurrentActivity, boolean newTask) {
        if (uri == null) {
            return false;
        }
        Intent intent;
        if ("sytetix".equals(uri.getScheme())) {
            intent = new Intent(this, getSplashScreenActivityClass());
            intent.setData(uri);
        } else {
            intent = new Intent(Intent.ACTION_VIEW, uri);
        }
        if (newTask || currentActivity == null) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        try {
            if (currentActivity != null && !newTask) {
                currentActivity.startActivity(intent);
            } else {
                startActivity(intent);
            }
        } catch (RuntimeException e) {
            log.warning("Cannot open " + uri + ": " + e);
            return false;
        }
        if (finishCurrentActivity && currentActivity != null) {
            currentActivity.finish();
        }
        return true;
    }

    // ---------------------------------------------------------------- what the app provides

    public abstract String getAppName();

    protected abstract SytetixConfigManager createSytetixConfigManager();

    /** The app's alarm manager. */
    protected abstract ActiveEventsNotificationManager createActiveEventsNotificationManager();

    /** Whether the app places calls. */
    public abstract boolean hasVoiceSupport();

    /** Sets up the app's own parts once the base is ready. */
    public abstract void initializeComponents();

    public abstract Class<? extends AbstractSytetixActivity> getSplashScreenActivityClass();

    public abstract Class<? extends AbstractSytetixActivity> getLoginActivityClass();

    public abstract Class<? extends AbstractSytetixActivity> getHomeScreenActivityClass();

    public abstract Class<? extends AbstractSytetixActivity> getNavigationActivityClass();

    public abstract Class<? extends AbstractSytetixActivity> getPinLockScreenActivityClass();

    public abstract Class<? extends AbstractSytetixActivity> getPinLockChangeScreenActivityClass();

    public abstract Class<? extends AbstractSytetixActivity> getActiveEventsActivityClass();

    public abstract Class<? extends AbstractSytetixActivity> getLockScreenActivityClass();

    /** The app's do-not-disturb rules, made once in onCreate. */
    protected abstract AbstractDndManager createDoNotDisturbManager();

    /** Whether notifications that arrive while the user is away are reminded of. */
    public abstract boolean isNotificationReminders();

    /** The reminder tone's file, or null for the default tone. */
    public abstract String getReminderToneFile();

    /** Seconds before the first reminder. */
    public abstract int getReminderToneDelay();

    /** Seconds between reminders; 0 reminds once. */
    public abstract int getReminderToneInterval();

    public abstract int getReminderToneMaxPlays();

    /** Whether a reminder of this type (ReminderManager.REMINDER_TYPE_...) may play. */
    public abstract boolean canPlayReminder(int reminderType);

    /** The logged-in user's directory entry changed: the app may update its SIP account. */
    protected void updateSipAccount(User loggedInUser, List<User> listUsers) {
    }

    /** The app was updated in place. */
    public void onApplicationUpdate() {
        log.info("Application updated");
    }

    public abstract boolean hasCallInProgress();

    public abstract boolean establishingOutgoingCall();

    public abstract boolean hasIncomingCall();

    /** Handles an uncaught exception's stack trace. */
    public abstract void exceptionHandler(String stackTrace);

    /** Shows the announced incoming call again, where the screen in front allows it. */
    public abstract void handleShowIncomingCall();

    /** A screen of the app was created. */
    public abstract void onActivityCreated(AbstractSytetixActivity abstractSytetixActivity);

    /** What the server needs to wake the app through a push service, or null. */
    public abstract PushData getPushData();

    public abstract boolean relaunchActivityOnServiceRestart();

    public abstract int getInCallAudioStream();

    public abstract boolean canAddImagesFromGallery();

    public abstract boolean shouldShowBackgroundDialog();

    public abstract Class<? extends AbstractSytetixActivity> getSelectCustomNotificationsActivityClass();

    public abstract boolean startSytetixServiceSticky();

    public abstract boolean canRepostAlarmBanner();
}
