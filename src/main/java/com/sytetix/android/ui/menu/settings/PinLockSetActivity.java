/*
 * Lets the user set or change the PIN held by the app object. The old-PIN field shows only when a
 * PIN already exists. Save checks in order that the old PIN matches the stored one, that the new
 * PIN has at least MIN_PIN_LENGTH characters, and that the confirmation equals it. The first
 * failure is shown and nothing is stored.
 */
package com.sytetix.android.ui.menu.settings;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.sytetix.android.R;
import com.sytetix.android.ui.app.AbstractSytetixActivity;

/**
 * Sets the PIN, or changes it: the current PIN first when there is one, then the new PIN twice.
 */
public class PinLockSetActivity extends AbstractSytetixActivity {

    /** The shortest PIN accepted. */
    public static final int MIN_PIN_LENGTH = 4;

    private EditText oldPin;
    private EditText newPin;
    private EditText confirmPin;
    private TextView error;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pin_lock_set);
        oldPin = (EditText) findViewById(R.id.pin_set_old);
        newPin = (EditText) findViewById(R.id.pin_set_new);
        confirmPin = (EditText) findViewById(R.id.pin_set_confirm);
        error = (TextView) findViewById(R.id.pin_set_error);
        oldPin.setVisibility(getSytetixApp().getPin() != null ? View.VISIBLE : View.GONE);
        findViewById(R.id.pin_set_save).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                save();
            }
        });
    }

    private void save() {
        String current = getSytetixApp().getPin();
        String pin = newPin.getText().toString();
        // 0 means no problem; otherwise it holds the string resource of the first check that
        // failed.
        int problem = 0;
        // With no stored PIN this check is skipped, matching the hidden old-PIN field. Example: a
        // new PIN "123" fails as too short before the confirmation is compared.
        if (current != null && !current.equals(oldPin.getText().toString())) {
            problem = R.string.pin_wrong;
        } else if (pin.length() < MIN_PIN_LENGTH) {
            problem = R.string.pin_too_short;
        } else if (!pin.equals(confirmPin.getText().toString())) {
            problem = R.string.pin_mismatch;
        }
        if (problem != 0) {
            error.setText(problem);
            error.setVisibility(View.VISIBLE);
            return;
        }
        // Reached only when all checks pass; the screen then closes.
        getSytetixApp().setPin(pin);
        toastShort(getString(R.string.pin_saved));
        finish();
    }
}
