package com.sytetix.android.ui.configuration;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;

import com.sytetix.android.R;
import com.sytetix.android.lib.rest.AutoConfigurator;
import com.sytetix.android.lib.service.SytetixSharedPreferences;
import com.sytetix.android.lib.service.app.SytetixServiceProxy;
import com.sytetix.android.lib.system.ErrorReport;
import com.sytetix.android.ui.app.AbstractSytetixActivity;
import com.sytetix.android.ui.app.AbstractSytetixApplication;
import com.sytetix.android.ui.app.ApplicationLifecycleMonitor;
import com.sytetix.android.ui.interapp.actions.ConfigActionInfo;
import com.sytetix.android.util.ErrorUtil;
import com.sytetix.protocol.util.LangUtil;
import com.sytetix.protocol.util.StringUtil;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

/**
 * Configures the app: fetches the configuration from the auto-configuration endpoint (the one
 * the device management (MDM) restriction names, or the one last set otherwise), then has the
 * service connect to the server. A failed fetch is error 108: it goes to the activity in front
 * and to the listeners, and the fetch is tried again every ten seconds until it
 * succeeds, the user retries, or the configuration is completed without it.
 */
public class SytetixConfigManager {
    private static Logger log = Logger.getLogger(SytetixConfigManager.class.getName());

    public static final String CONFIGURATION_TYPE_MDM = "mdm_server_config";
    private static final String CONFIGURATION_TYPE_OTHER = "other";
    public static final String CONFIGURATION_TYPE_CONFIG_LINK = "config_link";
    public static final String CONFIGURATION_TYPE_CONFIGURATION_SCREEN = "configuration_screen";
    private static final long RETRY_DELAY_MILLIS = 10000;

    /**
     * Hears the outcome of each configuration, on the main thread.
     */
    public interface Listener {
        /**
         * The configuration is complete and the service has been asked to connect.
         *
         * @param prevSharedPrefs the settings before this configuration (valid during the call), or
         *                        null when completed without one
         * @param autoconfigureTypeChanged whether the configuration type differs from the last
         *                                 completed configuration's
         */
        void onConfigured(SytetixSharedPreferences prevSharedPrefs, boolean autoconfigureTypeChanged);

        /** Fetching the configuration from the address failed. */
        void onAutoConfigError(String autoConfigAddress);
    }

    private static boolean autoconfigSucceeded;

    protected final Context appContext;
    protected SytetixSharedPreferences sytetixSharedPrefs;
    protected boolean showProgress;

    private final List<Listener> listeners = new ArrayList<Listener>();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable retryRunnable = new Runnable() {
        @Override
        public void run() {
            log.info("Retrying the failed auto-configuration");
            autoConfigure();
        }
    };
    private BroadcastReceiver restrictionsReceiver;
    private ProgressDialog progressDialog;
    private boolean configuring;
    private SytetixSharedPreferences configuredPrefs;
    private String configuredType;

    public SytetixConfigManager(Context context, Listener listener, ApplicationLifecycleMonitor appLifecycleMonitor) {
        appContext = context.getApplicationContext();
        sytetixSharedPrefs = SytetixSharedPreferences.getInstance();
        listeners.add(listener);
        configuredPrefs = sytetixSharedPrefs.copy(appContext);
        configuredType = sytetixSharedPrefs.getConfigurationType();
    }

    /** Whether the last fetch of the configuration succeeded. */
    public static boolean autoconfigurationSucceeded() {
        return autoconfigSucceeded;
    }

    /**
     * Reads the MDM restrictions and auto-configures when ready to; an activity that cannot
     * auto-configure now stops it.
     */
    public void configure(AbstractSytetixActivity activity, boolean showProgress) {
        configureMdmRestrictionValues();
        registerForMdmRestrictionChanges();
        this.showProgress = showProgress;
        if (readyToAutoConfigure() && (activity == null || activity.canAutoconfig())) {
            autoConfigure();
            if (activity != null) {
                showProgressIfConfiguring(activity);
            }
        }
    }

    /** Ready when auto configuration is on and an auto-configuration address is set. */
    public boolean readyToAutoConfigure() {
        return sytetixSharedPrefs.shouldUseAutoConfig()
                && !StringUtil.isNullOrEmpty(sytetixSharedPrefs.getAutoconfigHost());
    }

    /**
     * Starts fetching the configuration; without an address to fetch it from, completes the
     * configuration with what is stored.
     */
    public void autoConfigure() {
        handler.removeCallbacks(retryRunnable);
        AutoConfigurator autoConfigurator = createAutoConfigurator();
        if (autoConfigurator == null) {
            log.info("No auto-configuration address: keeping the stored configuration");
            configurationComplete(configuredPrefs);
            return;
        }
        configuring = true;
        autoConfigurator.start();
    }

    /**
     * The configurator of the auto-configuration address last set other than by MDM, or null when
     * there is none or the configuration was set by hand.
     */
    protected AutoConfigurator createAutoConfigurator() {
        String host = sytetixSharedPrefs.getAutoconfigHost();
        if (!sytetixSharedPrefs.shouldUseAutoConfig() || StringUtil.isNullOrEmpty(host)) {
            return null;
        }
        log.info("Create auto-configurator with host : " + host);
        return new AutoConfigurator(host, sytetixSharedPrefs.getClientType(),
                sytetixSharedPrefs.getAutoconfigHostPort(), new AutoConfigListenerImpl());
    }

    /**
     * The auto-configuration address in use: the MDM server address while the configuration is
     * MDM's (or not yet set) and that address is valid, else the one last set otherwise.
     */
    public String getAutoConfigAddress() {
        String type = sytetixSharedPrefs.getConfigurationType();
        if ((StringUtil.isNullOrEmpty(type) || type.equals(CONFIGURATION_TYPE_MDM)) && isValidMdmAutoConfigUrl()) {
            return sytetixSharedPrefs.getMdmServerAutoconfig();
        }
        return sytetixSharedPrefs.getAutoconfigHost();
    }

    /** Reads the app's MDM restrictions into the settings; the base app has none. */
    protected void configureMdmRestrictionValues() {
    }

    /** A change of the MDM restrictions configures the app again. Registers once. */
    protected void registerForMdmRestrictionChanges() {
        if (restrictionsReceiver != null) {
            return;
        }
        restrictionsReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                log.info("MDM restrictions changed");
                configure(null, false);
            }
        };
        appContext.registerReceiver(restrictionsReceiver, new IntentFilter(Intent.ACTION_APPLICATION_RESTRICTIONS_CHANGED));
    }

    /** A new MDM server address takes over from any other configuration. */
    protected void switchConfigurationToMdm() {
        log.info("Switching the configuration to MDM");
        sytetixSharedPrefs.setConfigurationType(CONFIGURATION_TYPE_MDM);
        sytetixSharedPrefs.setUseAutoConfig(true);
    }

    protected void setConfigurationTypeOther() {
        sytetixSharedPrefs.setConfigurationType(CONFIGURATION_TYPE_OTHER);
    }

    /** Whether the stored MDM server address is a "host" or "host:port" to fetch from. */
    protected boolean isValidMdmAutoConfigUrl() {
        String address = sytetixSharedPrefs.getMdmServerAutoconfig();
        if (StringUtil.isNullOrEmpty(address)) {
            return false;
        }
        try {
            URI uri = new URI("http://" + address);
            return uri.getHost() != null && uri.getRawUserInfo() == null && uri.getRawPath().isEmpty()
                    && uri.getRawQuery() == null && uri.getRawFragment() == null && uri.getPort() <= 65535;
        } catch (URISyntaxException e) {
            return false;
        }
    }

    public SytetixSharedPreferences getSytetixSharedPrefs() {
        return sytetixSharedPrefs;
    }

    /**
     * A CONFIG link sets the server by hand: auto configuration is off until a configuration
     * turns it on again, and the service connects to that server.
     */
    public void setSytetixSharedPrefs(ConfigActionInfo configActionInfo) {
        log.info("Configuring from a link: " + configActionInfo.getServerHost() + ":" + configActionInfo.getServerPort());
        handler.removeCallbacks(retryRunnable);
        int port = configActionInfo.getServerPort() > 0 ? configActionInfo.getServerPort() : sytetixSharedPrefs.getVapPort();
        sytetixSharedPrefs.getSharedPrefs().edit()
                .putString(SytetixSharedPreferences.VAP_HOST, configActionInfo.getServerHost())
                .putInt(SytetixSharedPreferences.VAP_PORT, port)
                .apply();
        sytetixSharedPrefs.setUseAutoConfig(false);
        sytetixSharedPrefs.setConfigurationType(CONFIGURATION_TYPE_CONFIG_LINK);
        configurationComplete(configuredPrefs);
    }

    /** Fetches the configuration again, showing progress. */
    public void retryConfiguration() {
        showProgress = true;
        autoConfigure();
    }

    /**
     * Ends the configuration with the settings as stored (a pending retry is dropped), has the
     * service connect and tells the listeners.
     */
    public void configurationComplete(SytetixSharedPreferences prevSharedPrefs) {
        handler.removeCallbacks(retryRunnable);
        configuring = false;
        hideConfigProgressIfShown();
        String type = sytetixSharedPrefs.getConfigurationType();
        boolean typeChanged = !LangUtil.safeEquals(configuredType, type);
        configuredType = type;

        SytetixServiceProxy proxy = AbstractSytetixApplication.getInstance().getProxy();
        if (proxy != null) {
            proxy.connectToServer();
        }
        for (Listener listener : new ArrayList<Listener>(listeners)) {
            listener.onConfigured(prevSharedPrefs, typeChanged);
        }
        configuredPrefs = sytetixSharedPrefs.copy(appContext);
    }

    public void addListener(Listener listener) {
        listeners.add(listener);
    }

    public void removeListener(Listener listener) {
        listeners.remove(listener);
    }

    /** True while a configuration is being fetched. */
    public boolean isConfiguring() {
        return configuring;
    }

    /** Shows progress over the activity while a configuration that wants it is running. */
    public void showProgressIfConfiguring(AbstractSytetixActivity activity) {
        if (configuring && showProgress && progressDialog == null) {
            progressDialog = ProgressDialog.show(activity, null, activity.getString(R.string.configuration_progress), true, false);
        }
    }

    public void hideConfigProgressIfShown() {
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    /**
     * The outcome of one fetch.
     */
    public class AutoConfigListenerImpl implements AutoConfigurator.Listener {
        @Override
        public void autoConfigured() {
            log.info("Auto-configured");
            autoconfigSucceeded = true;
            configurationComplete(configuredPrefs);
        }

        @Override
        public void autoConfigurationFailed(ErrorReport error) {
            log.warning("Auto-configuration failed: " + error);
            autoconfigSucceeded = false;
            configuring = false;
            hideConfigProgressIfShown();
            handler.postDelayed(retryRunnable, RETRY_DELAY_MILLIS);
            AbstractSytetixApplication.getInstance().handleActivityMessage(100, ErrorUtil.getErrorReport(appContext, error.getErrorCode()));
            String autoConfigAddress = getAutoConfigAddress();
            for (Listener listener : new ArrayList<Listener>(listeners)) {
                listener.onAutoConfigError(autoConfigAddress);
            }
        }
    }
}
