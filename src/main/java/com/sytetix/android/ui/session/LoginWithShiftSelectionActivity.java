package com.sytetix.android.ui.session;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.sytetix.android.R;
import com.sytetix.android.lib.service.SytetixSharedPreferences;
import com.sytetix.android.ui.app.AbstractSytetixActivity;
import com.sytetix.android.ui.configuration.SytetixConfigManager;
import com.sytetix.protocol.util.ExceptionUtil;
import com.sytetix.protocol.util.StringUtil;
import com.sytetix.protocol.vap.datamodel.SytetixCaseInsensitiveString;

import java.io.IOException;
import java.util.logging.Logger;

/**
 * The login screen: user name and password, the log-in button, what the login is doing and the
 * app's version. A login opens the navigation screen; a refused one shows the server's error
 * under the form.
 * This app offers no shift choice.
 */
public abstract class LoginWithShiftSelectionActivity extends AbstractSytetixActivity implements SytetixConfigManager.Listener,
        DialogInterface.OnDismissListener {

    private static Logger log = Logger.getLogger(LoginWithShiftSelectionActivity.class.getName());

    protected EditText userName;
    protected EditText password;
    protected TextView buildVersionName;
    private TextView infoText;
    private TextView infoDetail;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        userName = (EditText) findViewById(R.id.login_username);
        password = (EditText) findViewById(R.id.login_password);
        buildVersionName = (TextView) findViewById(R.id.login_version);
        infoText = (TextView) findViewById(R.id.login_info_text);
        infoDetail = (TextView) findViewById(R.id.login_info_detail);
        findViewById(R.id.login_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                login();
            }
        });
        if (getExtraSerializableData() instanceof String) {
            setLoginInfoTexts((String) getExtraSerializableData(), null);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (getSytetixApp().isLoggedIn()) {
            startNextActivity(NAVIGATION_TRIGGER, null, true, true);
        }
    }

    private void login() {
        String name = userName.getText().toString().trim();
        if (StringUtil.isNullOrEmpty(name)) {
            setLoginInfoTexts(getString(R.string.login_enter_user_name), null);
            return;
        }
        setLoginInfoTexts(getString(R.string.login_progress_sending_req), null);
        try {
            getSytetixApp().login(new SytetixCaseInsensitiveString(name), password.getText().toString());
        } catch (IOException e) {
            log.severe(ExceptionUtil.toString(e));
            setLoginInfoTexts(getString(R.string.conn_status_server_connection_failed), null);
        }
    }

    @Override
    protected Class<? extends AbstractSytetixActivity> getNextActivity(String trigger) {
        return NAVIGATION_TRIGGER.equals(trigger) ? getSytetixApp().getNavigationActivityClass() : super.getNextActivity(trigger);
    }

    /** What the login is doing, and a detail under it; null hides a text. */
    protected void setLoginInfoTexts(String info, String detail) {
        infoText.setText(info);
        infoText.setVisibility(info == null ? View.GONE : View.VISIBLE);
        infoDetail.setText(detail);
        infoDetail.setVisibility(detail == null ? View.GONE : View.VISIBLE);
    }

    @Override
    public void handleVapMessage(int messageCode, Object obj) {
        super.handleVapMessage(messageCode, obj);
        switch (messageCode) {
            case 2:
                connectedToServer();
                break;
            case 101:
                startNextActivity(NAVIGATION_TRIGGER, null, true, true);
                break;
            case 12:
                // the login could not be sent: the user may try again
                setLoginInfoTexts(getString(R.string.conn_status_server_connection_failed), null);
                break;
            default:
                break;
        }
    }

    /** The service reached the server: the connection failure shown goes; a logout's reason stays. */
    public void connectedToServer() {
        if (getString(R.string.conn_status_server_connection_failed).contentEquals(infoText.getText())) {
            setLoginInfoTexts(null, null);
        }
    }

    @Override
    public void onConfigured(SytetixSharedPreferences prevSharedPrefs, boolean autoconfigureTypeChanged) {
        setLoginInfoTexts(null, null);
    }

    /** The configuration manager also reports the failure as error 108, which shows it. */
    @Override
    public void onAutoConfigError(String autoConfigAddress) {
        setLoginInfoTexts(null, null);
    }

    /** The login screen tells errors, the server's refusal of a login among them, in its form. */
    @Override
    public void error(String message) {
        setLoginInfoTexts(message, null);
    }

    /** A dialog of this screen closed: what the login was doing is told again by the next step. */
    @Override
    public void onDismiss(DialogInterface dialog) {
        setLoginInfoTexts(null, null);
    }

    @Override
    public boolean canDisplayPinLock() {
        return false;
    }
}
