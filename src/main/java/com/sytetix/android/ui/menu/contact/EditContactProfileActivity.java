package com.sytetix.android.ui.menu.contact;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.sytetix.android.R;
import com.sytetix.android.ui.app.AbstractSytetixActivity;
import com.sytetix.protocol.vap.datamodel.Contact;

import java.io.Serializable;

/**
 * Adds a personal contact or renames one. The payload is the contact, the phone number of a new
 * contact, or nothing. Save sends the contact to the server (600 once it took it); when the
 * contacts have come back (614) the screen closes with {@link #EXTRA_RESULT} {@link #RESULT_SAVED}.
 */
public class EditContactProfileActivity extends AbstractSytetixActivity implements View.OnClickListener {

    public static final String EXTRA_RESULT = "edit_contact_result";
    public static final int RESULT_SAVED = 2;

    private EditText name;
    private EditText number;
    private View saveButton;
    private boolean saving;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_contact);
        name = (EditText) findViewById(R.id.edit_contact_name);
        number = (EditText) findViewById(R.id.edit_contact_number);
        saveButton = findViewById(R.id.edit_contact_save);
        saveButton.setOnClickListener(this);
        Serializable payload = getExtraSerializableData();
        if (payload instanceof Contact) {
            // the server keeps one contact a number: the number names the contact
            name.setText(((Contact) payload).getDisplayName());
            number.setText(((Contact) payload).getPhoneNum());
            number.setEnabled(false);
        } else if (payload instanceof String) {
            number.setText((String) payload);
        }
    }

    @Override
    public void onClick(View view) {
        String contactName = name.getText().toString().trim();
        String contactNumber = number.getText().toString().trim();
        if (contactName.isEmpty() || contactNumber.isEmpty()) {
            error(getString(R.string.contact_incomplete));
            return;
        }
        saving = true;
        saveButton.setEnabled(false);
        getProxy().addContact(new Contact(contactName, contactNumber));
    }

    @Override
    public void handleVapMessage(int messageCode, Object obj) {
        super.handleVapMessage(messageCode, obj);
        if (!saving) {
            return;
        }
        if (messageCode == 600) {
            getProxy().requestOptions();
        } else if (messageCode == 614) {
            setResult(RESULT_OK, new Intent().putExtra(EXTRA_RESULT, RESULT_SAVED));
            finish();
        } else if (messageCode == 100 || messageCode == 12) {
            saving = false;
            saveButton.setEnabled(true);
        }
    }
}
