/*
 * Chooses where auto-configuration gets its server: an address set through MDM application
 * restrictions when that is allowed, otherwise the parent's default. configure first reads the
 * restrictions into shared prefs and registers for changes to them. It then stores the progress
 * flag and starts auto-configuration, which builds its configurator through
 * createAutoConfigurator. Because readyToAutoConfigure returns true here, only the activity's
 * canAutoconfig check can stop it.
 */
package com.sytetix.android.one.configuration;

import android.content.Context;
import android.content.RestrictionsManager;
import android.os.Bundle;

import com.sytetix.android.lib.rest.AutoConfigurator;
import com.sytetix.android.ui.app.AbstractSytetixActivity;
import com.sytetix.android.ui.app.AbstractSytetixApplication;
import com.sytetix.android.ui.app.ApplicationLifecycleMonitor;
import com.sytetix.android.ui.configuration.SytetixConfigManager;
import com.sytetix.protocol.util.StringUtil;

import java.util.logging.Logger;

public class SytetixOneConfigManager extends SytetixConfigManager {
    private static Logger log = Logger.getLogger(SytetixOneConfigManager.class.getSimpleName());

    public SytetixOneConfigManager(Context context, Listener listener, ApplicationLifecycleMonitor appLifecycleMonitor) {
        super(context, listener, appLifecycleMonitor);
    }

    /**
     * Returns true only when auto config is on, no other configuration type has taken over, and
     * the stored MDM address passes validation; each refusal is logged.
     */
    private boolean canConfigureWithMdm() {
        // Auto configuration must be enabled
        if (!AbstractSytetixApplication.getInstance().getSharedPrefs().shouldUseAutoConfig()) {
            log.info("Cannot configure with MDM: Manual configuration active");
            return false;
        }

        // Verify the configuration type is not overriding the MDM configuration
        final String lastConfigType = getSytetixSharedPrefs().getSharedPrefs().getString("com.sytetix.android.me.configuration_type", null);
        // A missing or empty configuration type counts as not overriding, so MDM can be used
        // before any configuration type has been recorded.
        if (!StringUtil.isNullOrEmpty(lastConfigType) && !lastConfigType.equals("mdm_server_config")) {
            log.info("Cannot configure with MDM: Last configuration of [" +lastConfigType + "] is overriding");
            return false;
        }

        // Use the MDM server address only if it is valid
        if (isValidMdmAutoConfigUrl()) {
            log.info("Server address set through MDM, use that to autoconfigure");
            return true;
        }

        log.info("Error in processing the server address set through MDM, falling back to other config methods.");
        return false;
    }

    @Override
    public void configure(AbstractSytetixActivity activity, boolean showProgress)
    {
        configureMdmRestrictionValues();
        registerForMdmRestrictionChanges();
        this.showProgress = showProgress;
        if (readyToAutoConfigure()) {
            // A null activity skips the canAutoconfig check and configures straight away.
            if (activity == null || activity.canAutoconfig()) {
                autoConfigure();
            }
        }
    }

    @Override
    protected AutoConfigurator createAutoConfigurator() {
        if (canConfigureWithMdm()) {
            // Configure with the server in the MDM server restriction
            log.info("Create auto-configurator with mdm host : " + sytetixSharedPrefs.getMdmServerAutoconfig());
            return new AutoConfigurator(sytetixSharedPrefs.getMdmServerAutoconfig(), sytetixSharedPrefs.getClientType(),
                    sytetixSharedPrefs.getAutoconfigHostPort(), new AutoConfigListenerImpl());
        } else {
            return super.createAutoConfigurator();
        }
    }

    /**
     * Prefers server_autoconfig over server_designation when both keys are present; null means
     * neither is present.
     */
    private String getMdmKey(Bundle appRestrictions) {
        if (appRestrictions.containsKey("server_autoconfig")) {
            return "server_autoconfig";
        }

        if (appRestrictions.containsKey("server_designation")) {
            return "server_designation";
        }
        return null;
    }

    @Override
    protected void configureMdmRestrictionValues() {
        log.info("Configuring MDM restrictions");
        final RestrictionsManager restrictionsManager = (RestrictionsManager) appContext.getSystemService(Context.RESTRICTIONS_SERVICE);
        final Bundle appRestrictions = restrictionsManager.getApplicationRestrictions();
        // Starts empty so that, when no key is present, the stored MDM address is overwritten with
        // an empty value at the end.
        String newMdmServerAutoconfig = "";
        String key = getMdmKey(appRestrictions);
        if (key != null) {
            newMdmServerAutoconfig = appRestrictions.getString(key);
            log.info("MDM server autoconfig restriction populated : " + newMdmServerAutoconfig);
            // Example: a new non-empty value that differs from the stored one switches the
            // configuration to MDM; the same value changes nothing; an empty or null value marks
            // the configuration type as other.
            if (!StringUtil.isNullOrEmpty(newMdmServerAutoconfig)) {
                if (!newMdmServerAutoconfig.equals(sytetixSharedPrefs.getMdmServerAutoconfig())) {
                    switchConfigurationToMdm();
                }
            } else {
                setConfigurationTypeOther();
            }
        } else {
            log.info("MDM server autoconfig not populated");
        }
        // Written last so the comparison above sees the previously stored address.
        sytetixSharedPrefs.setMdmServerAutoconfig(newMdmServerAutoconfig);
    }

    @Override
    public boolean readyToAutoConfigure() {
        return true;
    }
}
