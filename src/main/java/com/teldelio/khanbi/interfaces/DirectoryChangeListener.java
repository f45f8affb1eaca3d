/*
 * Callback told which directory's listing has just been updated.
 */
package com.teldelio.khanbi.interfaces;

public interface DirectoryChangeListener {
    public void onDirectoryListingUpdated(String dir);
}
