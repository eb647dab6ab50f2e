package com.sytetix.android.lib.storage.voice;

/**
 * Told by {@link CallStorage} when the stored calls change.
 */
public interface CallStorageListener {

    /**
     * Calls were added, replaced or removed.
     */
    void callStorageUpdated();

    /**
     * A page of history brought newer data of a user party already stored.
     */
    void bPartyInfoUpdated(BPartyInfo bPartyInfo);

    /**
     * Every call with this party was removed.
     */
    void bPartyInfoRemoved(BPartyInfo bPartyInfo);
}
