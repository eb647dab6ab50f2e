package com.sytetix.android.ui.util;

import android.app.Activity;
import android.app.AlertDialog;

import com.sytetix.android.R;
import com.sytetix.android.lib.storage.directory.DirectoryNode;

/**
 * The plain dialogs the screens show: a message and an OK button.
 */
public class DialogUtil {

    /** A link from another app left out a field the action needs. */
    public static void showEmptyFieldNotAllowedDialog(Activity activity, String fieldName) {
        show(activity, activity.getString(R.string.dialog_empty_field_not_allowed, fieldName));
    }

    /** Calls need the microphone, which the user did not allow. */
    public static void showMicrophonePermissionWarning(Activity activity) {
        show(activity, activity.getString(R.string.dialog_microphone_permission_needed));
    }

    /** The user has no number to call. */
    public static void showUserUnreachableDialog(Activity activity, DirectoryNode user) {
        show(activity, activity.getString(R.string.dialog_user_unreachable, user.backupDisplayName()));
    }

    private static void show(Activity activity, String message) {
        if (activity.isFinishing()) {
            return;
        }
        new AlertDialog.Builder(activity).setMessage(message).setPositiveButton(android.R.string.ok, null).show();
    }
}
