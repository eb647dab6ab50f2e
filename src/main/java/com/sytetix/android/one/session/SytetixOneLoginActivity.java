/*
 * Login screen that listens to the config manager from onCreate until onDestroy, showing its
 * progress while resumed and hiding it on pause. An error whose text matches the autoconfig error
 * builds a long-touch dialog: its button retries configuration, and a long touch skips it by
 * reporting completion with null. When configuration finishes with saved reconnection credentials
 * and no error dialog open, it logs in. The login happens at once if the server connection is
 * READY, or otherwise is deferred through a flag until connectedToServer.
 */
package com.sytetix.android.one.session;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;

import com.sytetix.android.R;
import com.sytetix.android.lib.rest.AutoConfigurator;
import com.sytetix.android.lib.service.SytetixSharedPreferences;
import com.sytetix.android.lib.service.app.ReconnectionCredentials;
import com.sytetix.android.one.configuration.SytetixOneConfigManager;
import com.sytetix.android.ui.app.AbstractSytetixApplication;
import com.sytetix.android.ui.configuration.SytetixConfigManager;
import com.sytetix.android.ui.session.LoginWithShiftSelectionActivity;
import com.sytetix.android.ui.util.ApplicationUtil;
import com.sytetix.android.ui.widgets.LongTouchDialog;
import com.sytetix.android.util.ErrorUtil;
import com.sytetix.protocol.util.ExceptionUtil;

import java.io.IOException;
import java.util.logging.Logger;

public class SytetixOneLoginActivity extends LoginWithShiftSelectionActivity implements SytetixConfigManager.Listener, DialogInterface.OnDismissListener {

	private final static Logger log = Logger.getLogger(SytetixOneLoginActivity.class.getName());

	/**
	 * Non-null while an autoconfig error dialog exists; it prevents a second dialog and blocks
	 * credential login in onConfigured.
	 */
	private AlertDialog autoconfigErrorDialog;
	/**
	 * Set when configuration finished before the connection was READY; it is consumed once by
	 * connectedToServer.
	 */
	private boolean onConnectionReadyLogin;
	private SytetixOneConfigManager configManager;
	/**
	 * Resolved once in onCreate; error compares incoming message text against the string for this
	 * id.
	 */
	int autoConfigErrorMessageResourceId;

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        if(getActionBar() != null) {
            getActionBar().setTitle(R.string.app_name);
        }

		autoConfigErrorMessageResourceId = ErrorUtil.getMessageResouceId(SytetixOneLoginActivity.this, AutoConfigurator.AUTOCONFIG_ERROR);

		buildVersionName.setText(ApplicationUtil.getVersionForDisplay(this, getSharedPrefs().isReleaseBuild()));

		configManager = (SytetixOneConfigManager) getSytetixApp().getConfigManager();
		configManager.addListener(SytetixOneLoginActivity.this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		configManager.removeListener(SytetixOneLoginActivity.this);
	}

	@Override
	protected void onResume() {
		super.onResume();

		configManager.showProgressIfConfiguring(SytetixOneLoginActivity.this);
	}

	@Override
	protected void onPause() {
		super.onPause();

		configManager.hideConfigProgressIfShown();
	}

	@Override
	public void error(final String message) {
		// Matching is on resolved text, so only that exact message builds the dialog, and only if
		// none is pending; the base error handling runs in every case.
		if (message.equals(getString(autoConfigErrorMessageResourceId)) && autoconfigErrorDialog == null) {
			autoconfigErrorDialog = new LongTouchDialog(SytetixOneLoginActivity.this, autoConfigErrorMessageResourceId, R.string.contact_administrator, R.string.retry, new LongTouchDialog.Listener() {

				@Override
				public void onLongTouch() {
					dismissAutoconfigErrorDialog();
					// Long touch skips configuration by reporting it complete with no preferences.
					configManager.configurationComplete(null);
				}

				@Override
				public void onButtonClick() {
					dismissAutoconfigErrorDialog();
					// The button retries, then shows progress again if the manager is configuring.
					retryAutoconfiguration();
				}
			});
		}

		super.error(message);
	}

	private void dismissAutoconfigErrorDialog() {
		if (autoconfigErrorDialog != null) {
			autoconfigErrorDialog.dismiss();
			autoconfigErrorDialog = null;
		}
	}

	private void retryAutoconfiguration() {
		log.info("User selected to retrying configuration");
		configManager.retryConfiguration();
		configManager.showProgressIfConfiguring(SytetixOneLoginActivity.this);
	}

	@Override
	public void connectedToServer() {
		super.connectedToServer();

		if (onConnectionReadyLogin) {
			// Cleared before logging in so a later connection event does not send a second login.
			onConnectionReadyLogin = false;
			loginWithCredentials();
		}

	}

	private void loginWithCredentials() {
		try {
			setLoginInfoTexts(getString(R.string.login_progress_sending_req), null);
			getSytetixApp().loginWithCredentials();
		}
		catch (IOException e) {
			log.severe(ExceptionUtil.toString(e));
		}
	}

	@Override
	public void onConfigured(SytetixSharedPreferences prevSharedPrefs, boolean autoconfigureTypeChanged) {
		super.onConfigured(prevSharedPrefs, autoconfigureTypeChanged);
		// A successful autoconfiguration closes any error dialog, which also clears the field
		// checked just below.
		if (SytetixConfigManager.autoconfigurationSucceeded()) {
			dismissAutoconfigErrorDialog();
		}

		// Without stored credentials, or while the error dialog is open, nothing is sent and the
		// user stays on this screen.
		if (ReconnectionCredentials.existCredentials(this) && autoconfigErrorDialog == null) {
			if (getSytetixApp().getServerConnectionState() == AbstractSytetixApplication.ServerConnectionState.READY) {
				loginWithCredentials();
			}
			else {
				onConnectionReadyLogin = true;
			}
		}
	}

	@Override
	public void onAutoConfigError(String autoConfigAddress) {
		super.onAutoConfigError(autoConfigAddress);
	}

}
