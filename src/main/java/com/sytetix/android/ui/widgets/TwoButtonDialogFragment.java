/*
 * Shows an alert with a message and two buttons, and tells a caller-supplied listener which button
 * was pressed, along with the fragment's tag and an optional attached object. newInstance puts the
 * three texts into the arguments bundle and keeps the listener in a plain field. onCreateDialog
 * reads the texts back when the dialog is built, and each click reads the listener and attached
 * object at that moment, so setAdditionalInfo must come before the user can press a button.
 */
package com.sytetix.android.ui.widgets;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

/**
 * A message with a positive and a negative button; the listener hears which was pressed, with the
 * dialog's tag and the information the caller attached.
 */
public class TwoButtonDialogFragment extends DialogFragment {

    /**
     * Each callback gets the tag the fragment was shown with, so one listener can serve several
     * dialogs and tell them apart.
     */
    public interface TwoButtonMessageDialogListener {
        void onDialogPositiveAction(String tag, Object additionalInfo);

        void onDialogNegativeAction(String tag, Object additionalInfo);
    }

    private static final String MESSAGE = "message";
    private static final String POSITIVE = "positive";
    private static final String NEGATIVE = "negative";

    /**
     * These two are held only in fields, not in the arguments bundle, so when the framework
     * recreates the fragment from its arguments both start out null.
     */
    private TwoButtonMessageDialogListener listener;
    private Object additionalInfo;

    public static TwoButtonDialogFragment newInstance(String message, String positiveText, String negativeText,
                                                      TwoButtonMessageDialogListener listener) {
        TwoButtonDialogFragment fragment = new TwoButtonDialogFragment();
        Bundle args = new Bundle();
        args.putString(MESSAGE, message);
        args.putString(POSITIVE, positiveText);
        args.putString(NEGATIVE, negativeText);
        fragment.setArguments(args);
        fragment.listener = listener;
        return fragment;
    }

    public void setAdditionalInfo(Object additionalInfo) {
        this.additionalInfo = additionalInfo;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity())
                .setMessage(getArguments().getString(MESSAGE))
                .setPositiveButton(getArguments().getString(POSITIVE), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Clicks are ignored instead of failing when no listener was given or the
                        // fragment was recreated without one.
                        if (listener != null) {
                            listener.onDialogPositiveAction(getTag(), additionalInfo);
                        }
                    }
                })
                .setNegativeButton(getArguments().getString(NEGATIVE), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (listener != null) {
                            listener.onDialogNegativeAction(getTag(), additionalInfo);
                        }
                    }
                })
                .create();
    }
}
