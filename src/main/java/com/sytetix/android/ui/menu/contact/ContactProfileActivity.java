/*
 * Shows a personal contact passed as the serialized payload and offers a call button. The screen
 * relies on the payload being a Contact, since it is cast and read straight away. A tap on the
 * button hands off to the base activity's checkMicPermissionAndMakeCall.
 */
package com.sytetix.android.ui.menu.contact;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.sytetix.android.R;
import com.sytetix.android.ui.app.AbstractSytetixActivity;
import com.sytetix.protocol.vap.datamodel.Contact;

/**
 * A personal contact's profile, for the contact of the payload: the name and the number, and the
 * call button. The app places the call (makeCallWithPermissionGranted).
 */
public class ContactProfileActivity extends AbstractSytetixActivity implements View.OnClickListener {

    protected Contact contact;
    protected View callButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contact_profile);
        contact = (Contact) getExtraSerializableData();
        ((TextView) findViewById(R.id.contact_name)).setText(contact.getDisplayName());
        ((TextView) findViewById(R.id.contact_number)).setText(contact.getPhoneNum());
        callButton = findViewById(R.id.call_contact);
        callButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.call_contact) {
            checkMicPermissionAndMakeCall();
        }
    }

    protected void enableButton(View button) {
        button.setEnabled(true);
        button.setAlpha(1f);
    }

    /**
     * A disabled button is dimmed to 40% opacity. enableButton restores full opacity, so the two
     * work as a pair.
     */
    protected void disableButton(View button) {
        button.setEnabled(false);
        button.setAlpha(0.4f);
    }
}
