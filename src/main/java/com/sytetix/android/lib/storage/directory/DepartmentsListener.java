/*
 * Directory update listener that can also be handed departments, passed as a plain Object.
 */
package com.sytetix.android.lib.storage.directory;

/**
 * Hears the departments.
 */
public interface DepartmentsListener extends DirectoryUpdateListener {

    void onDepartmentsReceived(Object departments);
}
