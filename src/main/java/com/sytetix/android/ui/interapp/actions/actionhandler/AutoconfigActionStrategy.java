package com.sytetix.android.ui.interapp.actions.actionhandler;

import com.sytetix.android.lib.service.SytetixSharedPreferences;
import com.sytetix.android.ui.app.AbstractSytetixApplication;
import com.sytetix.android.ui.configuration.SytetixConfigManager;
import com.sytetix.android.ui.interapp.actions.AutoConfigActionInfo;

import java.util.logging.Logger;

/**
 * Runs an AUTOCONFIG link: the link's server becomes the auto-configuration address, overriding
 * the MDM one as a link does, and the app configures itself anew from it.
 */
public class AutoconfigActionStrategy {

    private static Logger log = Logger.getLogger(AutoconfigActionStrategy.class.getName());

    private final AbstractSytetixApplication app;

    public AutoconfigActionStrategy(AbstractSytetixApplication app) {
        this.app = app;
    }

    /**
     * @return whether auto-configuration started; not without a server
     */
    public boolean executeAction(AutoConfigActionInfo actionInfo) {
        if (actionInfo == null || actionInfo.getMissingParameter() != null) {
            log.warning("Inter-app auto-configuration without a server");
            return false;
        }
        log.info("Inter-app auto-configuration from " + actionInfo.getServer());
        SytetixConfigManager configManager = app.getConfigManager();
        SytetixSharedPreferences prefs = configManager.getSytetixSharedPrefs();
        prefs.setAutoconfigHost(actionInfo.getServer());
        prefs.setConfigurationType(SytetixConfigManager.CONFIGURATION_TYPE_CONFIG_LINK);
        prefs.setUseAutoConfig(true);
        configManager.autoConfigure();
        return true;
    }
}
