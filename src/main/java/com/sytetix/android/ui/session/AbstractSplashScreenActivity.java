package com.sytetix.android.ui.session;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.TextView;

import com.sytetix.android.R;
import com.sytetix.android.lib.service.app.ReconnectionCredentials;
import com.sytetix.android.lib.system.ErrorReport;
import com.sytetix.android.ui.app.AbstractSytetixActivity;
import com.sytetix.android.ui.app.AbstractSytetixApplication;
import com.sytetix.android.ui.configuration.ConfigurationActivity;
import com.sytetix.android.ui.interapp.InterappLogout;
import com.sytetix.android.ui.interapp.actions.Action;
import com.sytetix.android.ui.interapp.actions.ActionInfo;
import com.sytetix.android.ui.interapp.actions.ActionSettings;
import com.sytetix.android.ui.interapp.actions.AutoConfigActionInfo;
import com.sytetix.android.ui.interapp.actions.ConfigActionInfo;
import com.sytetix.android.ui.interapp.actions.actionhandler.AutoconfigActionStrategy;
import com.sytetix.android.ui.interapp.actions.actionhandler.DefaultActionStrategy;
import com.sytetix.android.ui.interapp.actions.actionlisteners.ActionStrategyListener;
import com.sytetix.android.ui.util.PermissionRequestManager;
import com.sytetix.android.util.ErrorUtil;
import com.sytetix.protocol.util.ExceptionUtil;
import com.sytetix.protocol.vap.datamodel.AppInfo;
import com.sytetix.protocol.vap.datamodel.Presence;
import com.sytetix.protocol.vap.datamodel.ServerErrorCodes;
import com.sytetix.protocol.vap.datamodel.SytetixCaseInsensitiveString;
import com.sytetix.protocol.vap.message.LoginResponse;

import java.io.IOException;
import java.io.Serializable;
import java.util.logging.Logger;

/**
 * Always launched when the user starts the Sytetix Android process, this activity is responsible for waiting for proxy
 * and service initialization to complete.
 */
public abstract class AbstractSplashScreenActivity extends AbstractSytetixActivity implements ActionStrategyListener {

    // class fields
    private static Logger log = Logger.getLogger(AbstractSplashScreenActivity.class.getName());
    public static final long SPLASH_SCREEN_MIN_DURATION_MILLIS = 2000;
    public static final long SPLASH_SCREEN_MAX_DURATION_MILLIS = 30000;
    public static final long SPLASH_SCREEN_USER_WAIT_MILLIS = 500;
    public static final long SPLASH_SCREEN_NETWORK_WAIT_MILLIS = 2000;
    public static final long SPLASH_SCREEN_STATE_WAIT_MILLIS = 50;
    public static final String CONFIGURATION_TRIGGER = "CONFIGURATION_TRIGGER";
    private static volatile SplashActivityState state = SplashActivityState.START;
    public static final String NORMAL_COMPLETION_REASON = "normal completion";

    /**
     * The state of the splash screen
     */
    public enum SplashActivityState {
        START, WAITING_FOR_PROXY, WAITING_FOR_SERVICE, WAITING_FOR_SERVER, WAITING_FOR_PUSH_REGISTRATION, WAITING_FOR_PERMISSIONS, LOGIN_REQUEST_SENT, COMPLETED;
    }

    /**
     * The state of the presence update
     */
    private static enum ProfileUpdateStatus {
        START, WAITING_ACK, ACK;
    }

    // instance fields
    TextView errorField;
    TextView statusField;
    private Handler handler;
    private Runnable waitForProxyRunnable;
    private Runnable waitForServiceRunnable;
    private Runnable flickerAvoidRunnable;
    private Runnable waitForConnectionRunnable;
    private Runnable waitForLoginRunnable;
    private Runnable splashCompleteRunnable;
    private Runnable interappLogoutRunnable;
    protected boolean wasAutoconfigAction;
    protected long createdMillis;
    protected int loginErrorCode;
    protected String loginErrorMessage;
    private ProfileUpdateStatus updateStatus = ProfileUpdateStatus.START;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        log.info("SplashScreenActivity created");

        Activity anotherSplashScreenActivity = getSytetixApp().getAppLifecycleMonitor().getActivityFromStack(
                getSytetixApp().getSplashScreenActivityClass());
        if (anotherSplashScreenActivity != null) {
            anotherSplashScreenActivity.finish();
        }

        super.onCreate(savedInstanceState);

        ActionInfo actionInfo = getInterAppActionInfo();
        if (state.equals(SplashActivityState.COMPLETED) && actionInfo == null && getNotificationType() == 0
                && getSytetixApp().getAppLifecycleMonitor().getPrevStackedActivity(getSytetixApp().getPinLockScreenActivityClass()) != null) {
            log.info("Finishing splash screen");
            finish();
            return;
        }

        log.info("Reconnection credentials found " + ReconnectionCredentials.existCredentials(this)
                + " user logged in " + getSytetixApp().isLoggedIn());

        // Run action execution logic and evaluate whether to continue with splash screen setup
        boolean performSplashSetup = new DefaultActionStrategy<>(this).executeAction(actionInfo);
        if (!performSplashSetup && !getIntent().hasExtra("intercom_push_key")) {
            // refused: the calling app heard it through its x-error, and this splash has nothing to do
            finish();
            return;
        }

        // Set the view layout for this activity and setup things if needed
        setContentView(R.layout.activity_splash_screen);
        setupUI();
        setupRunnablesAndHandlers();

        // Given whether logged in, move on to next activity or kick off the login process for this instance
        boolean isForcedLogout = actionInfo != null && actionInfo.getAction().equals(Action.LOGOUT);
        if (isForcedLogout || !shouldCloseSplashScreen()) {
            createdMillis = System.currentTimeMillis();
            log.info("App launched: waiting for Service Proxy to initialize");
        } else {
            log.info("Foregrounded: moving to next activity");
            new Handler().postDelayed(new Runnable() {
                         @Override
                         public void run() {
                             startNextActivity();
                         }
                     }, 100);
        }
    }

    protected boolean shouldCloseSplashScreen() {
        return isCompleted();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // Make sure getIntent() returns this newer Intent
        super.setIntent(intent);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Perform appropriate Interapp strategy and check if we should continue
        boolean continueLoginRequest = new DefaultActionStrategy<>(this).executeAction(getInterAppActionInfo());
        if (!continueLoginRequest) {
            return;
        }

        wasAutoconfigAction = false;
        ActionInfo actionInfo = getInterAppActionInfo();
        if (actionInfo != null){
            if (actionInfo.getAction().equals(Action.CONFIG)) {
                clearInterAppActionInfo();
                getSytetixApp().getConfigManager().setSytetixSharedPrefs((ConfigActionInfo)actionInfo);
            } else if (actionInfo.getAction().equals(Action.AUTOCONFIG)) {
                wasAutoconfigAction = true;
                clearInterAppActionInfo();
                AutoconfigActionStrategy autoconfigAction = new AutoconfigActionStrategy(getSytetixApp());
                autoconfigAction.executeAction((AutoConfigActionInfo) actionInfo);
            } else {
                checkForInterappLogout();
            }
        }

        if (state.equals(SplashActivityState.START)) {
            createdMillis = System.currentTimeMillis();
            waitForProxy();
        }
    }

    protected void setupUI() {
        // Error & status views
        errorField = (TextView) findViewById(R.id.splash_error_field);
        statusField = (TextView) findViewById(R.id.splash_status_field);
    }

    /**
     * Setup state runnables of the state machine logic of this activity
     */
    private void setupRunnablesAndHandlers() {
        handler = new Handler();
        waitForProxyRunnable = new Runnable() {
            @Override
            public void run() {
                setStatus(getString(R.string.splash_screen_status_service_proxy_wait));
                waitForProxy();
            }
        };
        waitForServiceRunnable = new Runnable() {
            @Override
            public void run() {
                log.info("Service waiting thread running");
                setStatus(getString(R.string.splash_screen_status_sytetix_service_wait));
                waitForService();
            }
        };
        flickerAvoidRunnable = new Runnable() {
            @Override
            public void run() {
                log.info("Thread to prevent flickering is called");
                startNextActivity();            }
        };
        waitForConnectionRunnable = new Runnable() {
            @Override
            public void run() {
                if (state.equals(SplashActivityState.WAITING_FOR_SERVER)) {
                    waitForServerConnection();
                }
            }
        };
        waitForLoginRunnable = new Runnable() {
            @Override
            public void run() {
                setStatus(getString(R.string.splash_screen_status_login_wait));
                waitForLoggedIn();
            }
        };
        splashCompleteRunnable = new Runnable() {
            @Override
            public void run() {
                splashComplete();
            }
        };
        interappLogoutRunnable = new Runnable() {
            @Override
            public void run() {
                log.info("Performing interapp logout");

                if (getSytetixApp().getCurrentActivity() != null) {
                    getSytetixApp().getCurrentActivity().performLogout(null);
                } else {
                    performLogout(null);
                }
                closeSplashScreen(0, "interapp logout when server connected");
            }
        };
    }

    /**
     * Cancel pending scheduled splash screen actions past this point, for example, when subclass realizes no further
     * initialization waiting scheduled is to be done (for example, failing initialization, receiving LoginResponse etc)
     */
    protected void cancelOutstandingCallbacks() {
        handler.removeCallbacks(waitForProxyRunnable);
        handler.removeCallbacks(waitForServiceRunnable);
        handler.removeCallbacks(flickerAvoidRunnable);
        handler.removeCallbacks(waitForConnectionRunnable);
        handler.removeCallbacks(splashCompleteRunnable);
        cancelWaitForLogin();
    }

    /**
     * Cancel a pending schedule for waiting for login to complete as still showing splash screen.
     */
    protected void cancelWaitForLogin() {
        handler.removeCallbacks(waitForLoginRunnable);
    }

    @Override
    protected Class<? extends AbstractSytetixActivity> getNextActivity(String trigger) {
        if (trigger.equals(CONFIGURATION_TRIGGER)) {
            return ConfigurationActivity.class;
        } else {
            return null;
        }
    }

    private void waitForProxy() {
        setState(SplashActivityState.WAITING_FOR_PROXY);

        long currentTime = System.currentTimeMillis();
        long millisSoFar = currentTime - createdMillis;
        boolean timeExpired = (millisSoFar >= SPLASH_SCREEN_MAX_DURATION_MILLIS) && !shouldLogin();

        if (super.getProxy() == null && !timeExpired) {
            log.info("Waiting an additional " + SPLASH_SCREEN_STATE_WAIT_MILLIS
                    + "ms on splash screen because the service proxy "
                    + "has not initialized");
            handler.removeCallbacks(waitForProxyRunnable);
            handler.postDelayed(waitForProxyRunnable, SPLASH_SCREEN_STATE_WAIT_MILLIS);
        } else if (timeExpired) {
            log.warning("Proxy not connected after " + millisSoFar + "ms: completing splash screen");
            splashComplete();
        } else {
            log.info("Waiting for Sytetix Service to connect");
            setState(SplashActivityState.WAITING_FOR_SERVICE);
            waitForService();
        }
    }

    private void waitForService() {
        if (!state.equals(SplashActivityState.WAITING_FOR_SERVICE)) {
            return;
        }

        if (!super.getProxy().isConnectedToService()) {
            log.info("Waiting an additional " + SPLASH_SCREEN_USER_WAIT_MILLIS
                    + "ms on splash screen for the app to connect to the local service");
            handler.postDelayed(waitForServiceRunnable, SPLASH_SCREEN_USER_WAIT_MILLIS);
        } else {
            if (getSytetixApp().getServerConnectionState().equals(AbstractSytetixApplication.ServerConnectionState.READY)) {
                boolean performedContinueLogin = sendLoginRequest();
                if (!performedContinueLogin) {
                    log.info("Service connected. Splash functionality complete.");
                    splashComplete();
                }
            } else if (getSytetixApp().getServerConnectionState().equals(AbstractSytetixApplication.ServerConnectionState.AUTHENTICATED)) {
                splashComplete();
            } else if (getSytetixApp().getConfigManager().readyToAutoConfigure()){
                log.warning("Start waiting for server connection because can autoconfigure");
                waitForServerConnection();
            } else {
                splashComplete();
            }
        }
    }

    /**
     * Once the Service is initialized, wait for connection with the server before continuing with autoconfiguration or
     * to the next activity.
     */
    protected void waitForServerConnection() {
        setState(SplashActivityState.WAITING_FOR_SERVER);
        log.info("Waiting " + SPLASH_SCREEN_NETWORK_WAIT_MILLIS + " more seconds for server connection Server connection");
        setStatus(getString(R.string.splash_screen_status_server_connection_wait));
        handler.postDelayed(waitForConnectionRunnable, SPLASH_SCREEN_NETWORK_WAIT_MILLIS);
    }

    protected void splashComplete() {
        if (isFinishing()) {
            return;
        }

        long currentTime = System.currentTimeMillis();
        long millisSoFar = currentTime - createdMillis;
        if (!PermissionRequestManager.hasStoragePermission(this)
                || !isPhonePermissionsInOrder()) {
            setState(SplashActivityState.WAITING_FOR_PERMISSIONS);
            scheduleSplashComplete(millisSoFar, "waiting for permissions");
            log.info("Cannot complete splash screen because permissions not granted");
            return;
        }
        setState(SplashActivityState.COMPLETED);

        // if complete or wait for server connection post back to user
        if (isWaitingForServer() || isWaitingForConfigurationChange()) {
            if (millisSoFar > SPLASH_SCREEN_MAX_DURATION_MILLIS) {
                closeSplashScreen(millisSoFar, "timeout");
            } else if (super.isErrorDialogVisible()) {
                scheduleSplashComplete(millisSoFar, "because an error dialog is visible");
            } else if (shouldBypassMinDuration()) {
                closeSplashScreen(millisSoFar, "bypass");
            } else if (updateStatus.equals(ProfileUpdateStatus.WAITING_ACK)) {
                scheduleSplashComplete(millisSoFar, "for profile update confirmation");
            } else if (millisSoFar > SPLASH_SCREEN_MIN_DURATION_MILLIS) {
                if (shouldWaitMore()) {
                    scheduleSplashComplete(millisSoFar, "for further initialization");
                } else {
                    closeSplashScreen(millisSoFar, NORMAL_COMPLETION_REASON);
                }
            } else {
                scheduleSplashComplete(millisSoFar, "to meet the minimum required duration of " + SPLASH_SCREEN_MIN_DURATION_MILLIS + "ms");
            }
        } else {
            closeSplashScreen(millisSoFar, "Server connected");
        }
    }

    protected boolean isPhonePermissionsInOrder() {
        return PermissionRequestManager.hasPhonePermission(this);
    }

    /**
     * Determine whether to keep waiting for the server connection before finishing this activity, given the proxy and
     * service have successfully initialized.
     *
     * @return returns whether to keep waiting for the server connection, used in deciding whether to close splash screen
     */
    protected boolean isWaitingForServer() {
        AbstractSytetixApplication.ServerConnectionState connectionState = getSytetixApp().getServerConnectionState();
        return getSytetixApp().getConfigManager().readyToAutoConfigure()
                && !connectionState.equals(AbstractSytetixApplication.ServerConnectionState.READY)
                && !connectionState.equals(AbstractSytetixApplication.ServerConnectionState.BUSY)
                && !connectionState.equals(AbstractSytetixApplication.ServerConnectionState.AUTHENTICATED);
    }

    /**
     * Whether subclasses still have initialization to wait for before the splash screen can be closed.
     */
    protected abstract boolean shouldWaitMore();
    protected boolean isWaitingForConfigurationChange() {
        return false;
    }

    @Override
    public void error(final String message) {
        log.info("got error on splash screen: " + message);
        if (message.equals(ErrorUtil.getErrorMessage(this, 10508))) {
            cancelOutstandingCallbacks();
            setStatus(getString(R.string.conn_status_server_connection_failed));
        }

        errorField.setText(message);
        errorField.setVisibility(View.VISIBLE);
    }

    /**
     * Check whether an error dialog is visible, leveraged by method splashComplete to determine whether to keep waiting
     *
     * @return true if an error dialog is currently being shown, false otherwise
     */
    @Override
    protected boolean isErrorDialogVisible() {
        return errorField.getVisibility() == View.VISIBLE;
    }

    protected void setStatus(final String status) {
        statusField.setText(status);
    }

    /**
     * Schedule to check whether splash screen activity should be closed yet at a later point in time
     *
     * @param millisSoFar Time it has been since splash screen started
     * @param logExtra Extra log information to display in the logs
     */
    private void scheduleSplashComplete(long millisSoFar, String logExtra) {
        log.info("Waiting an additional " + SPLASH_SCREEN_USER_WAIT_MILLIS + "ms on splash screen "
                + logExtra + ". " + "So far, waited " + millisSoFar + " of the max " + SPLASH_SCREEN_MAX_DURATION_MILLIS
                + "ms");
        handler.removeCallbacks(splashCompleteRunnable);
        handler.postDelayed(splashCompleteRunnable, SPLASH_SCREEN_USER_WAIT_MILLIS);
    }

    /**
     * Call upon when finished with this splash screen activity's duties and initializations, start the next welcome
     * screen activity.
     *
     * @param millisSoFar Time it has been since splash screen started
     * @param reason Extra log information to display in the logs
     */
    protected void closeSplashScreen(long millisSoFar, String reason) {
        log.info("Closing splash screen after " + millisSoFar + "ms due to " + reason);
        cancelOutstandingCallbacks();
        if(getSytetixApp().isLoggedIn()) {
            boolean userSetOffline = getPresenceManager() != null && getPresenceManager().isUserOffline();
            if(!isShiftSelectionTriggered() || !userSetOffline) {
                getSytetixApp().loggedInServerResync();
            }
        }
        startNextActivity();
    }

    /**
     * Launch the next activity, passing the notification data along if this splash screen was launched for a
     * notification.
     */
    protected void startNextActivity() {
        if (isFinishing()) {
            // the next screen was started already
            return;
        }
        setState(SplashActivityState.COMPLETED);
        log.info("Staring next activity with trigger " + getSplashCompletedTrigger());
        if (getNotificationType() != 0){
            startNextActivity(getSplashCompletedTrigger(), getNextActivityPayload(), getNotificationType(), getNotificationData(), true, true);
        } else {
            startNextActivity(getSplashCompletedTrigger(), getNextActivityPayload(), true, shouldClearStackForNonNotificationActivity());
        }
    }

    protected boolean shouldClearStackForNonNotificationActivity() {
        return false;
    }

    /**
     * Send a login request with the stored reconnection credentials if they exist and the user is not logged in yet.
     *
     * @return whether the login request was sent
     */
    private boolean sendLoginRequest() {
        if (shouldLogin()) {
            try {
                if (!state.equals(SplashActivityState.LOGIN_REQUEST_SENT)) {
                    setState(SplashActivityState.LOGIN_REQUEST_SENT);
                    waitForLoggedIn();
                    ReconnectionCredentials creds = ReconnectionCredentials.retrieveCredentials(this);
                    getSytetixApp().setPin(creds.pin);
                    setStatus(getString(R.string.splash_screen_status_request_session_continue));
                    if(!LoginRequestTracker.INSTANCE.isLoginRequestInFlight()) {
                        log.info("Reconnection credentials found.  Sending login request with token for "
                                + creds.userName + "@" + creds.domain);
                        super.getProxy().logInWithSessionToken(new SytetixCaseInsensitiveString(creds.userName),
                                creds.sessionToken, new AppInfo(super.getString(R.string.fully_qualified_app_name),
                                        super.getString(R.string.fully_qualified_app_version)));
                    } else {
                        log.info("Reconnection credentials found, however a login request is already"
                                + " in progress, skipping login with token");
                    }
                }
                return true;
            } catch (IOException e) {
                log.severe(ExceptionUtil.toString(e));
                // TODO: Inform user
                return false;
            }
        }
        return false;
    }

    /**
     * Wait for session to continue or initial login to occur before finishing splash screen.
     */
    private void waitForLoggedIn() {
        if (!getSytetixApp().isLoggedIn()) {
            if(!getSytetixApp().isServerConnectionReady()) {
                log.info("Server connection lost after login request sent.  Returning to waiting for server connection.");
                LoginRequestTracker.INSTANCE.reset();
                waitForServerConnection();
            } else if (InterappLogout.INSTANCE.sentLogoutRequestToServer()) {
                if (ReconnectionCredentials.existCredentials(this)) {
                    ReconnectionCredentials.clearCredentials(this);
                }
                long millisSoFar = System.currentTimeMillis() - createdMillis;
                closeSplashScreen(millisSoFar, "interapp logout upon auto login");
            } else {
                log.info("Waiting an additional " + SPLASH_SCREEN_STATE_WAIT_MILLIS
                        + "ms on splash screen while the app logs the user in");
                handler.postDelayed(waitForLoginRunnable, SPLASH_SCREEN_STATE_WAIT_MILLIS);
            }
        } else {
            log.info("User is logged in so completing splash screen");
            splashComplete();
        }
    }

    @Override
    protected boolean doesPermitInAppMessaging() {
        return false;
    }

    /**
     * Attempt to set presence back to non-offline presence number.
     *
     * @param presence Presence to set user to
     */
    protected void setPresenceAndWait(Presence presence) {
        getPresenceManager().setNonOfflinePresence(presence);
        log.info("Updating presence to " + presence);
        updateStatus = ProfileUpdateStatus.WAITING_ACK;
        // update login and presence and see if the server has an ack before letting them into the app.
        // this will also give enough time for other log in events to occur such as session continue
        waitForLoggedIn();
    }

    @Override
    public void handleVapMessage(int messageCode, Object obj) {
        // splashComplete sets COMPLETED while it still waits for the profile update's ack (601)
        if (isCompleted() && messageCode != 601) {
            return;
        }

        switch (messageCode) {
            case 2:
                handler.removeCallbacks(waitForServiceRunnable);
                boolean performedContinueLogin = !isCompleted() && sendLoginRequest();
                if (!performedContinueLogin) {
                    splashComplete();
                }
                break;
            case 103:
                log.warning("Error response to continue request: " + obj);
                splashComplete();
                break;
            case 100:
                final ErrorReport report = (ErrorReport)obj;
                if (report.getErrorCode() == 10508) {
                    super.handleVapMessage(messageCode, obj);
                } else if (ServerErrorCodes.isReconnectErrorCode(report.getErrorCode())) {
                    final AbstractSytetixApplication app = AbstractSytetixApplication.getInstance();
                    loginErrorMessage = app.getReconnectErrorReason(report.getErrorMessage());
                    loginErrorCode = report.getErrorCode();
                    ReconnectionCredentials.clearCredentials(this);
                    splashComplete();
                } else {
                    super.handleVapMessage(messageCode, obj);
                    splashComplete();
                }
                break;
            case 601:
                updateStatus = ProfileUpdateStatus.ACK;
                break;
            case 101:
                LoginResponse response = (LoginResponse)obj;
                setPresenceAndWait(response.getUser().getPresence());
            default:
                break;
        }
    }

    @Override
    public ActionInfo getInterAppActionInfo() {
        // Check if intent has an external uri, which we translate to an uri for same interpretation of
        // external versus sytetix:// IN_APP_ACTION intents by DefaultActionStrategy and AutoconfigActionStrategy
        Uri uri = getIntent().getData();
        if (uri != null) {
            log.info("Received the following external uri " + uri.toString());
            getIntent().putExtra("com.sytetix.android.ui.InterAppIntentAction", ActionInfo.createFromUri(uri));
            getIntent().setData(null);
        }

        return super.getInterAppActionInfo();
    }

    @Override
    protected boolean shouldPropagateInterAppAction() {
        ActionInfo info = getInterAppActionInfo();
        return super.shouldPropagateInterAppAction() && !info.getAction().equals(Action.CONFIG)
                && !info.getAction().equals(Action.AUTOCONFIG)
                && !(info.getAction().equals(Action.LOGOUT) && info.isForced());
    }

    @Override
    public void onActionStrategySettings(ActionSettings actionSettings) {

    }

    @Override
    public void onActionStrategyError(Uri errorUri) {
        openUri(errorUri);
    }

    public static boolean isCompleted() {
        return isInState(SplashActivityState.COMPLETED);
    }

    /**
     * checks if the splash screen is in the given state.
     * @param checkState state to compare against
     * @return true if splash screen is in the given state or false.
     */
    public static boolean isInState(SplashActivityState checkState) {
        return state.equals(checkState);
    }

    /**
     * Transition to a new state in order to keep track of the current action
     *
     * @param newState state of splash screen to transition to
     */
    protected void setState(SplashActivityState newState) {
        if (newState != state) {
            log.info("Changing splash screen state to " + newState);
            state = newState;
        }
    }

    /**
     * Checks if current interapp action strategy ends with logout
     *
     * @return True if ends with logout as strategy action
     */
    private boolean checkForInterappLogout() {
        ActionInfo info = getInterAppActionInfo();
        if (info != null && info.getAction().equals(Action.LOGOUT)) {
            log.info("Starting interapp logout");
            boolean fastForceAction = false;
            ActionSettings settings = info.getSettings();

            if(!ReconnectionCredentials.existCredentials(this) && !LoginRequestTracker.INSTANCE.isLoginRequestInFlight()) {
                if (settings.hasSuccessUri()) {
                    log.info("Opening interapp logout success uri as not logged in");
                    openUri(Uri.parse(settings.getXSuccess()), false);
                }
                clearInterAppActionInfo();
                splashComplete();
                return true;
            } else if (info.isForcedLogout()) {
                // Clear the interapp action we processed past this point
                clearInterAppActionInfo();
                if (settings.isFastForceAction() && settings.hasSuccessUri()) {
                    log.info("Opening interapp fast forced logout success");
                    getSytetixApp().openUri(Uri.parse(info.getXSuccess()), false, true);
                    info.resetXCallbacks();
                    fastForceAction = true;
                }
                InterappLogout.INSTANCE.setActionInfo(info);
                // Don't wait for anything here if everything is good to go allow fast forced logout
                if (getSytetixApp().isServerConnectionReady()) {
                    long uiDelay = fastForceAction ? SPLASH_SCREEN_STATE_WAIT_MILLIS : 0;
                    handler.postDelayed(interappLogoutRunnable, uiDelay);
                } else {
                    log.info("Waiting to start interapp forced logout upon reconnection");
                    logoutOnReconnection();
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Determine whether the app should first login before proceeding to the next activity
     *
     * @return Whether app should log in with a session continue or not.
     */
    private boolean shouldLogin() {
        return ReconnectionCredentials.existCredentials(this) && !getSytetixApp().isLoggedIn();
    }

    /**
     * Call upon when interapp forced logout has started but the server connection is not ready yet.
     */
    protected void logoutOnReconnection() {
        bringMeToFront();
    }

    @Override
    public void displayActiveEvents() {}

    @Override
    public boolean canDisplayPinLock() {
        return false;
    }

    @Override
    public boolean canDisplayActiveEventsOnResume() {
        return false;
    }

    @Override
    protected abstract int getNotificationType();
    protected abstract Serializable getNextActivityPayload();
    protected abstract String getSplashCompletedTrigger();
    protected abstract boolean shouldBypassMinDuration();
    protected abstract boolean isShiftSelectionTriggered();
}
