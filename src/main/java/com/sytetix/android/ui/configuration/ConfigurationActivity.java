/*
 * Lets the user edit the auto-configuration address and fetch the configuration again. The
 * activity listens to the config manager from onCreate to onDestroy, and the field starts with the
 * address currently in use. retry stores a changed address, turns auto configuration on, clears
 * the old error and refetches with progress. onConfigured moves on to login only after a
 * successful fetch, and onAutoConfigError shows the address that failed.
 */
package com.sytetix.android.ui.configuration;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.sytetix.android.R;
import com.sytetix.android.lib.service.SytetixSharedPreferences;
import com.sytetix.android.ui.app.AbstractSytetixActivity;

import java.util.logging.Logger;

/**
 * Shows the auto-configuration server address and lets the user change it and fetch the
 * configuration again. Once it is fetched, the login screen follows.
 */
public class ConfigurationActivity extends AbstractSytetixActivity implements SytetixConfigManager.Listener {
    private static Logger log = Logger.getLogger(ConfigurationActivity.class.getName());

    private SytetixConfigManager configManager;
    private EditText serverAddressField;
    private TextView statusField;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_configuration);
        serverAddressField = (EditText) findViewById(R.id.configuration_server_address);
        statusField = (TextView) findViewById(R.id.configuration_status);

        configManager = getSytetixApp().getConfigManager();
        // Removed again in onDestroy; without that, the manager would keep calling a destroyed
        // activity.
        configManager.addListener(this);
        serverAddressField.setText(configManager.getAutoConfigAddress());

        findViewById(R.id.configuration_retry).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                retry();
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        configManager.removeListener(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The progress dialog is shown over this activity, so it is dismissed when the activity
        // leaves the front.
        configManager.hideConfigProgressIfShown();
    }

    /**
     * An address typed here overrides the MDM one until the MDM address changes.
     */
    private void retry() {
        String address = serverAddressField.getText().toString().trim();
        log.info("Configuring from the configuration screen with " + address);
        SytetixSharedPreferences prefs = configManager.getSytetixSharedPrefs();
        // Only a changed address is stored, with the configuration-screen type. Retrying with the
        // address as shown keeps the current type, so an MDM address stays MDM's.
        if (!address.equals(configManager.getAutoConfigAddress())) {
            prefs.setAutoconfigHost(address);
            prefs.setConfigurationType(SytetixConfigManager.CONFIGURATION_TYPE_CONFIGURATION_SCREEN);
        }
        // Auto configuration is turned on in every case, so a retry also works after a CONFIG link
        // turned it off.
        prefs.setUseAutoConfig(true);
        statusField.setText(null);
        configManager.retryConfiguration();
        // Progress shows only if a fetch actually started. With an empty address, autoConfigure
        // completes at once and configuring stays false.
        configManager.showProgressIfConfiguring(this);
    }

    @Override
    public void onConfigured(SytetixSharedPreferences prevSharedPrefs, boolean autoconfigureTypeChanged) {
        // onConfigured also fires for completions without a fetch, such as a CONFIG link or an
        // empty address. The login screen follows only when the last fetch succeeded.
        if (SytetixConfigManager.autoconfigurationSucceeded()) {
            startActivity(new Intent(this, getSytetixApp().getLoginActivityClass()));
            finish();
        }
    }

    @Override
    public void onAutoConfigError(String autoConfigAddress) {
        statusField.setText(getString(R.string.configuration_failed, autoConfigAddress));
    }
}
