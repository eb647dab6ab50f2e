package com.sytetix.android.lib.storage.directory;

import java.util.List;

/**
 * Hears what the directory cache learns about the nodes it listens to.
 */
public interface DirectoryListener {

    void nodesAdded(List<DirectoryNode> nodes);

    void nodesUpdated(List<DirectoryNode> nodes);

    void nodeRemoved(DirectoryNode node);
}
