package com.sytetix.android.lib.storage.directory;

import com.sytetix.protocol.vap.datamodel.DirectoryObject;
import com.sytetix.protocol.vap.datamodel.DirectoryObjectId;
import com.sytetix.protocol.vap.datamodel.User;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The directory nodes the app knows, by object id, and the logged-in user. The one directory of
 * the app is {@link #getDirectory()}, which also talks to the server.
 */
public class DirectoryCache {

    private static DirectoryCacheMessageHandler directory;

    private final Map<DirectoryObjectId, DirectoryNode> nodes = new ConcurrentHashMap<DirectoryObjectId, DirectoryNode>();
    private volatile DirectoryNode loggedInUser;

    public static synchronized DirectoryCacheMessageHandler getDirectory() {
        if (directory == null) {
            directory = new DirectoryCacheMessageHandler();
        }
        return directory;
    }

    public boolean isNodeCached(DirectoryObjectId objId) {
        return objId != null && nodes.containsKey(objId);
    }

    public DirectoryNode getCachedNode(DirectoryObjectId objId) {
        return objId == null ? null : nodes.get(objId);
    }

    public DirectoryNode getCachedNode(DirectoryObject object) {
        return getCachedNode(object.getObjId());
    }

    /** The cached node, or a new empty node with that id when there is none. */
    public DirectoryNode getSafeCachedNode(DirectoryObjectId objId) {
        DirectoryNode node = getCachedNode(objId);
        if (node == null) {
            node = new DirectoryNode();
            node.setObjId(objId);
        }
        return node;
    }

    /** The cached node's children of the given object types (all when types is null). */
    public List<DirectoryNode> getCachedChildren(DirectoryObjectId objId, Set<String> types) {
        List<DirectoryNode> children = new ArrayList<DirectoryNode>();
        DirectoryNode node = getCachedNode(objId);
        if (node != null && node.getChildren() != null) {
            for (DirectoryObject child : node.getChildren()) {
                if (types == null || (child.getObjId() != null && types.contains(child.getObjId().getObjType()))) {
                    children.add((DirectoryNode) child);
                }
            }
        }
        return children;
    }

    public DirectoryNode getLoggedInUser() {
        return loggedInUser;
    }

    public void setLoggedInUser(User user) {
        loggedInUser = user == null ? null : cache(user);
    }

    /**
     * Stores what the object tells of itself and of its children. A node that comes without
     * children keeps those it had.
     */
    protected DirectoryNode cache(DirectoryObject object) {
        DirectoryNode node = nodes.get(object.getObjId());
        if (node == null) {
            node = new DirectoryNode(object);
            nodes.put(object.getObjId(), node);
        } else {
            List<DirectoryObject> children = node.getChildren();
            node.update(object);
            if (object.getChildren() == null) {
                node.setChildren(children);
            }
        }
        if (object.getChildren() != null) {
            List<DirectoryObject> cachedChildren = new ArrayList<DirectoryObject>();
            for (DirectoryObject child : object.getChildren()) {
                cachedChildren.add(cache(child));
            }
            node.setChildren(cachedChildren);
        }
        return node;
    }

    protected List<DirectoryNode> getAllNodes() {
        return new ArrayList<DirectoryNode>(nodes.values());
    }

    protected DirectoryNode uncache(DirectoryObjectId objId) {
        return nodes.remove(objId);
    }

    /** Forgets every node, as after a logout. */
    public void clear() {
        nodes.clear();
        loggedInUser = null;
    }
}
