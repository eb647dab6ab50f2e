/*
 * Shows a message with a single button that closes it. The message and button text travel in the
 * fragment's arguments, so they outlive recreation of the fragment. The listener is only a field,
 * so a recreated fragment has no listener until setListener is called again.
 */
package com.sytetix.android.ui.widgets;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

/**
 * A message with one button that closes it; the listener hears when it is gone.
 */
public class OneButtonDialogFragment extends DialogFragment {

    public interface OneButtonMessageDialogListener {
        void onDismissDialog(String tag);
    }

    private static final String MESSAGE = "message";
    private static final String BUTTON = "button";

    private OneButtonMessageDialogListener listener;

    /**
     * Both strings go into the arguments bundle, which onCreateDialog reads back by the same keys.
     */
    public static DialogFragment newInstance(String message, String buttonText) {
        OneButtonDialogFragment fragment = new OneButtonDialogFragment();
        Bundle args = new Bundle();
        args.putString(MESSAGE, message);
        args.putString(BUTTON, buttonText);
        fragment.setArguments(args);
        return fragment;
    }

    public void setListener(OneButtonMessageDialogListener listener) {
        this.listener = listener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The button has no click listener of its own, because the dialog closes itself on the
        // click and that dismissal reaches onDismiss.
        return new AlertDialog.Builder(getActivity())
                .setMessage(getArguments().getString(MESSAGE))
                .setPositiveButton(getArguments().getString(BUTTON), null)
                .create();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // The listener receives the tag the fragment was shown under, so one listener can tell
        // several such dialogs apart.
        if (listener != null) {
            listener.onDismissDialog(getTag());
        }
    }
}
