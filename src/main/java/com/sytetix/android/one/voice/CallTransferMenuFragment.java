/*
 * Shows a translucent dialog anchored at the bottom with transfer options for the transferee named
 * in its arguments. Each option calls into the hosting VoiceActivity. The blind and attended
 * options that pick a user first check group message mode: if it is on, a confirm dialog is shown,
 * carrying the option's view id as additional info; its positive action turns group message mode
 * off and starts that transfer, its negative action cancels the transfer. Keypad options and
 * cancel act at once.
 */
package com.sytetix.android.one.voice;

import android.app.Dialog;
import android.app.DialogFragment;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.sytetix.android.R;
import com.sytetix.android.ui.directory.GroupMessageAction;
import com.sytetix.android.ui.widgets.TwoButtonDialogFragment;

public class CallTransferMenuFragment extends DialogFragment implements View.OnClickListener,
        TwoButtonDialogFragment.TwoButtonMessageDialogListener {

    /**
     * Tag that identifies callbacks coming from the confirm dialog.
     */
    private static final String CONTINUE_ACTION_DIALOG_TAG = "CONTINUE_ACTION_DIALOG_TAG";

    String mTransferee;
    private static final String TRANSFEREE_ARG_KEY = "TRANSFEREE_ARG_KEY";

    /**
     * The transferee goes into the fragment arguments, which the framework keeps when it recreates
     * the fragment.
     */
    public static CallTransferMenuFragment newInstance(String transferee) {
        CallTransferMenuFragment frag = new CallTransferMenuFragment();
        Bundle args = new Bundle();
        args.putString(TRANSFEREE_ARG_KEY, transferee);
        frag.setArguments(args);
        return frag;
    }

    /**
     * The framework needs this public no-argument constructor to recreate the fragment;
     * newInstance supplies the transferee.
     */
    public CallTransferMenuFragment() {
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Title-less translucent theme; the window is then sized to its content, placed
        // bottom-centre and given a transparent background, so only the layout shows.
        Dialog dialog = new Dialog(getActivity(), android.R.style.Theme_Translucent_NoTitleBar);
        dialog.getWindow().setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
        WindowManager.LayoutParams params = dialog.getWindow().getAttributes();
        params.width = WindowManager.LayoutParams.WRAP_CONTENT;
        params.height = WindowManager.LayoutParams.WRAP_CONTENT;
        dialog.getWindow().setAttributes(params);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.transparent)));
        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mTransferee = getArguments().getString(TRANSFEREE_ARG_KEY);
        // Inflated without a parent; the layout's root must be a LinearLayout for the cast.
        LinearLayout view = (LinearLayout) inflater.inflate(R.layout.call_transfer_menu_dialog, null);
        view.findViewById(R.id.voice_transfer_menu_blind_user_option).setOnClickListener(this);
        view.findViewById(R.id.voice_transfer_menu_attended_user_option).setOnClickListener(this);
        view.findViewById(R.id.voice_transfer_menu_blind_keypad_option).setOnClickListener(this);
        view.findViewById(R.id.voice_transfer_menu_attended_keypad_option).setOnClickListener(this);
        view.findViewById(R.id.voice_transfer_menu_cancel_option).setOnClickListener(this);
        TextView trasferInfo = (TextView) view.findViewById(R.id.voice_transfer_menu_info_option);
        // Header reads the menu title, a space, then the transferee.
        trasferInfo.setText((getString(R.string.voice_transfer_menu_title) + " " + mTransferee));
        return view;
    }

    @Override
    public void onClick(View v) {
        // The hosting activity must be a VoiceActivity for this cast.
        VoiceActivity activity = (VoiceActivity) getActivity();
        switch (v.getId()) {
            case R.id.voice_transfer_menu_attended_keypad_option:
                activity.startAttendedCallTransferByKeypdad();
                break;
            case R.id.voice_transfer_menu_attended_user_option:
                // When the confirm dialog is shown, the transfer waits for onDialogPositiveAction.
                if (!showContinueDialog(R.id.voice_transfer_menu_attended_user_option)) {
                    activity.startAttendedCallTransferByUser();
                }
                break;
            case R.id.voice_transfer_menu_blind_keypad_option:
                activity.startBlindCallTransferByKeypad();
                break;
            case R.id.voice_transfer_menu_blind_user_option:
                if (!showContinueDialog(R.id.voice_transfer_menu_blind_user_option)) {
                    activity.startBlindCallTransferByUser();
                }
                break;
            case R.id.voice_transfer_menu_cancel_option:
                activity.cancelTransfer();
                break;
        }
    }

    /**
     * Returns true only when group message mode is on and the confirm dialog was shown.
     */
    private boolean showContinueDialog(int actionId) {
        if (GroupMessageAction.getInstance().isGroupMessageMode()) {
            TwoButtonDialogFragment dialogFragment = TwoButtonDialogFragment.newInstance(getString(R.string.cancel_group_message_dialog_text),
                    getString(R.string.continue_text), getString(R.string.cancel), this);
            // The option's view id travels with the dialog and comes back boxed as an Integer.
            dialogFragment.setAdditionalInfo(actionId);
            dialogFragment.show(getFragmentManager(), CONTINUE_ACTION_DIALOG_TAG);
            return true;
        }
        return false;
    }

    @Override
    public void onDialogPositiveAction(String tag, Object additionalInfo) {
        if (tag.equals(CONTINUE_ACTION_DIALOG_TAG)) {
            int actionId = (Integer) additionalInfo;
            VoiceActivity activity = (VoiceActivity) getActivity();
            // Group message mode is turned off before the transfer is started.
            GroupMessageAction.getInstance().setGroupMessageMode(false);
            switch (actionId) {
                case R.id.voice_transfer_menu_attended_user_option:
                    activity.startAttendedCallTransferByUser();
                    break;
                case R.id.voice_transfer_menu_blind_user_option:
                    activity.startBlindCallTransferByUser();
                    break;
            }
        }
    }

    @Override
    public void onDialogNegativeAction(String tag, Object additionalInfo) {
        if (tag.equals(CONTINUE_ACTION_DIALOG_TAG)) {
            VoiceActivity activity = (VoiceActivity) getActivity();
            // Declining cancels the whole transfer instead of returning to this menu.
            activity.cancelTransfer();
        }
    }
}
