/*
 * Contacts list where a left swipe outside edit mode calls the swiped contact. The swiped row's
 * group and row positions are kept in fields and saved in the instance state. That way the
 * permission result, which can arrive after the activity is recreated, calls the same row. With
 * permission already granted, the call starts at once. Otherwise permission is requested, and
 * onRequestPermissionsResult starts the call or warns. At the call limit only a toast is shown.
 */
package com.sytetix.android.one.menu;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.View;

import com.sytetix.android.R;
import com.sytetix.android.lib.storage.voice.VoiceCallUser;
import com.sytetix.android.ui.menu.contact.ContactAdapter;
import com.sytetix.android.ui.menu.contact.MenuContactsFragment;
import com.sytetix.android.ui.util.DialogUtil;
import com.sytetix.android.ui.util.PermissionRequestManager;

import java.util.ArrayList;
import java.util.LinkedHashMap;

public class SytetixOneMenuContactsFragment extends MenuContactsFragment {
    /**
     * Both positions stay 0 until a swipe or restored state sets them.
     */
    private int globalGroupPosition = 0;
    private int globalRowPosition = 0;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // savedInstanceState is null on a first creation; after recreation the positions saved in
        // onSaveInstanceState come back.
        if (null != savedInstanceState) {
            globalGroupPosition = savedInstanceState.getInt("groupPos", 0);
            globalRowPosition = savedInstanceState.getInt("rowPos", 0);
        }
    }

    @Override
    protected void setupUi(View view) {
        headerList = new ArrayList<>();
        contacts = new LinkedHashMap<>();
        // The adapter is created before super.setupUi. It gets "calls allowed" as the inverse of
        // the call limit and the transfer flag, both read at this moment.
        adapter = new ContactAdapter(navigationActivity, headerList, contacts, !getVoiceInfo().maxCallsReached(), getVoiceInfo().transferringCall());
        super.setupUi(view);
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        bundle.putInt("groupPos", globalGroupPosition);
        bundle.putInt("rowPos", globalRowPosition);
    }

    @Override
    public void onSwipeLeft(int groupPosition, int rowPosition) {
        // Positions are recorded before the edit-mode check, so they are updated in both modes.
        globalGroupPosition = groupPosition;
        globalRowPosition = rowPosition;
        if (!editMode) {
            if (!getVoiceInfo().maxCallsReached()) {
                if (PermissionRequestManager.hasMicrophonePermission(getActivity())) {
                    VoiceCallUser callUser = new VoiceCallUser(adapter.getChild(globalGroupPosition, globalRowPosition));
                    navigationActivity.startOutgoingCall(callUser, false);
                } else {
                    PermissionRequestManager.askMicrophonePermissionInFragment(this);
                }
            } else {
                // At the call limit no permission is requested and no call is made.
                navigationActivity.toastShort(getString(R.string.voice_call_max_ongoing));
            }
        } else {
            super.onSwipeLeft(groupPosition, rowPosition);
        }
    }

    @Override
    public SytetixOneMenuContactsFragment newInstance() {
        return new SytetixOneMenuContactsFragment();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String permissions[], @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            // Only request code 120 is handled here, after the superclass has seen every code.
            case 120: {
                // If request is cancelled, the result arrays are empty.
                if (permissions.length > 0 && grantResults.length > 0
                        && permissions[0].equalsIgnoreCase(Manifest.permission.RECORD_AUDIO)) {
                    // Only the first permission and result are checked. A denial shows the
                    // microphone warning instead of calling.
                    if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        VoiceCallUser callUser = new VoiceCallUser(adapter.getChild(globalGroupPosition, globalRowPosition));
                        navigationActivity.startOutgoingCall(callUser, false);
                    } else {
                        DialogUtil.showMicrophonePermissionWarning(getActivity());
                    }
                } // else another request which is not handled here
            }
        }
    }
}
