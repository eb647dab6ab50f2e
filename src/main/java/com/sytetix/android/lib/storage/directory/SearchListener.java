package com.sytetix.android.lib.storage.directory;

/**
 * Hears search results: the first page, then each further page. Each is the
 * {@link com.sytetix.protocol.vap.message.SearchResponse}, its nodes as {@link DirectoryNode}s.
 */
public interface SearchListener extends DirectoryUpdateListener {

    void onSearchReceived(Object results);

    void onLoadMoreSearchReceived(Object results);
}
