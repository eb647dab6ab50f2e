package com.sytetix.android.ui.session;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.sytetix.android.R;
import com.sytetix.android.ui.app.AbstractSytetixActivity;

/**
 * Asks for the PIN after the lock timeout. The right PIN returns to where the user was; a wrong
 * one is refused. There is no way past it but the PIN or logging out.
 */
public class PinLockActivity extends AbstractSytetixActivity implements LogoutDialogHelper.Listener {

    protected LogoutDialogHelper logoutDialogHelper;
    private EditText pinEntry;
    private TextView pinError;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pin_lock);
        logoutDialogHelper = new LogoutDialogHelper(this);
        initUi();
    }

    protected void initUi() {
        pinEntry = (EditText) findViewById(R.id.pin_entry);
        pinError = (TextView) findViewById(R.id.pin_error);
        findViewById(R.id.pin_unlock_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                checkPin();
            }
        });
        pinEntry.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    checkPin();
                    return true;
                }
                return false;
            }
        });
        if (isPinOverIncomingCallScreen()) {
            pinError.setText(R.string.pin_incoming_call);
            pinError.setVisibility(View.VISIBLE);
        }
    }

    private void checkPin() {
        String pin = getSytetixApp().getPin();
        if (pin != null && pin.equals(pinEntry.getText().toString())) {
            finish();
        } else {
            pinEntry.setText("");
            pinError.setText(R.string.pin_wrong);
            pinError.setVisibility(View.VISIBLE);
        }
    }

    /** Whether an incoming call waits behind this screen. */
    protected boolean isPinOverIncomingCallScreen() {
        return false;
    }

    @Override
    public void onLogoutDialogDismissed() {
        pinEntry.requestFocus();
    }

    @Override
    public void onBackPressed() {
        // the PIN screen only goes away with the PIN: back leaves the app instead
        moveTaskToBack(true);
    }

    @Override
    public boolean canDisplayPinLock() {
        return false;
    }
}
