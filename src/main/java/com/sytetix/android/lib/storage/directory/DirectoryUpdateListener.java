package com.sytetix.android.lib.storage.directory;

/**
 * A listener registered with {@link DirectoryNotificationManager#registerDirectoryUpdateListener}:
 * a {@link SearchListener} or a {@link DepartmentsListener}.
 */
public interface DirectoryUpdateListener {
}
