package com.sytetix.android.lib.storage.directory;

import com.sytetix.android.lib.service.app.SytetixServiceProxy;
import com.sytetix.protocol.vap.datamodel.DirectoryObject;
import com.sytetix.protocol.vap.datamodel.DirectoryObjectId;
import com.sytetix.protocol.vap.datamodel.SytetixCaseInsensitiveString;
import com.sytetix.protocol.vap.datamodel.User;
import com.sytetix.protocol.vap.message.DirectoryCancel;
import com.sytetix.protocol.vap.message.DirectoryRemove;
import com.sytetix.protocol.vap.message.DirectoryResponse;
import com.sytetix.protocol.vap.message.DirectoryUpdate;
import com.sytetix.protocol.vap.message.SearchResponse;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.logging.Logger;

/**
 * The directory as the screens use it: it asks the server for nodes through the proxy, subscribed
 * to their updates, and turns the server's directory messages (app codes 603 update, 604 response,
 * 605 remove, 606 unsubscribed, 607 cancel, 616 search) into the cache's nodes and the
 * notifications of {@link DirectoryNotificationManager}.
 */
public class DirectoryCacheMessageHandler extends DirectoryCache {

    private static Logger log = Logger.getLogger(DirectoryCacheMessageHandler.class.getName());

    private SytetixServiceProxy proxy;

    DirectoryCacheMessageHandler() {
    }

    public void setProxy(SytetixServiceProxy proxy) {
        this.proxy = proxy;
    }

    private DirectoryNotificationManager notifications() {
        return DirectoryNotificationManager.getInstance();
    }

    /**
     * Asks the server for the node with its children of the given types (all when null) and
     * subscribes to it. The listener hears once of the answer, as nodes added: the children, or
     * the node itself when it has none. Meanwhile the cached node is returned, or null.
     */
    public DirectoryNode getUpdatedNode(DirectoryObjectId objId, Set<String> childTypes, DirectoryListener listener) {
        setActiveNodesById(Collections.singletonList(objId), childTypes, listener);
        return getCachedNode(objId);
    }

    public DirectoryNode getUpdatedNode(DirectoryNode node, Set<String> childTypes, DirectoryListener listener) {
        return getUpdatedNode(node.getObjId(), childTypes, listener);
    }

    /**
     * Asks for the user with the extension; the listener hears of the answer as for
     * {@link #getUpdatedNode}. Returns the cached user with that extension, or null.
     */
    public DirectoryNode getUpdatedNodeByExtension(String extension, DirectoryListener listener) {
        notifications().registerTempListener(new SytetixCaseInsensitiveString(extension), listener);
        if (proxy != null) {
            proxy.requestDirectoryNodeByExtension(extension);
        }
        for (DirectoryNode node : getAllNodes()) {
            if (extension != null && extension.equals(node.getExtension())) {
                return node;
            }
        }
        return null;
    }

    public void setActiveNode(DirectoryObjectId objId, DirectoryListener listener) {
        setActiveNodesById(Collections.singletonList(objId), null, listener);
    }

    public void setActiveNodesById(List<DirectoryObjectId> objIds, DirectoryListener listener) {
        setActiveNodesById(objIds, null, listener);
    }

    /** {@link #getUpdatedNode} for each of the nodes, in one request. */
    public void setActiveNodesById(List<DirectoryObjectId> objIds, Set<String> childTypes, DirectoryListener listener) {
        for (DirectoryObjectId objId : objIds) {
            notifications().registerListener(objId, listener);
        }
        if (proxy != null) {
            proxy.requestDirectoryNodes(objIds, childTypes);
        }
    }

    /** Forgets the nodes and ends their subscriptions. */
    public void cancelNodes(List<DirectoryObjectId> objIds) {
        for (DirectoryObjectId objId : objIds) {
            uncache(objId);
        }
        if (proxy != null) {
            proxy.unsubscribeDirectoryNodes(objIds);
        }
    }

    /**
     * Takes the app's directory messages; returns false for any other code.
     */
    public boolean handleVapMessage(int code, Object obj) {
        switch (code) {
            case 603:
                updated(((DirectoryUpdate) obj).getNodes());
                return true;
            case 604:
                responded((DirectoryResponse) obj);
                return true;
            case 605:
                removed((DirectoryRemove) obj);
                return true;
            case 606:
                log.info("Directory subscriptions ended");
                return true;
            case 607:
                for (DirectoryObjectId objId : ((DirectoryCancel) obj).getObjIds()) {
                    DirectoryNode node = uncache(objId);
                    if (node != null) {
                        notifications().notify(new DirectoryNotificationMessage(DirectoryNotificationMessage.NODE_REMOVED, objId, node));
                    }
                }
                return true;
            case 616:
                SearchResponse search = (SearchResponse) obj;
                List<DirectoryObject> results = new ArrayList<DirectoryObject>();
                for (DirectoryObject object : search.getNodes()) {
                    results.add(cache(object));
                }
                search.getNodes().clear();
                search.getNodes().addAll(results);
                notifications().notify(new DirectoryNotificationMessage(search.getOffset() == 0
                        ? DirectoryNotificationMessage.SEARCH_RESULTS : DirectoryNotificationMessage.MORE_SEARCH_RESULTS, null, search));
                return true;
            default:
                return false;
        }
    }

    private void responded(DirectoryResponse response) {
        List<User> users = new ArrayList<User>();
        List<DirectoryNode> answered = new ArrayList<DirectoryNode>();
        for (DirectoryObject object : response.getNodes()) {
            DirectoryNode node = cache(object);
            answered.add(node);
            if (object.isUser()) {
                users.add(node);
            }
        }
        // listeners waiting for a user by extension or name now wait for its id
        notifications().updateListenersMapWithTempListeners(users);
        for (int i = 0; i < answered.size(); i++) {
            DirectoryNode node = answered.get(i);
            List<DirectoryNode> added = response.getNodes().get(i).getChildren() != null
                    ? getCachedChildren(node.getObjId(), null) : Collections.singletonList(node);
            notifications().notify(new DirectoryNotificationMessage(DirectoryNotificationMessage.NODES_ADDED, node.getObjId(), added));
        }
    }

    private void updated(List<User> users) {
        List<DirectoryNode> updated = new ArrayList<DirectoryNode>();
        for (User user : users) {
            DirectoryNode node = cache(user);
            updated.add(node);
            notifications().notify(new DirectoryNotificationMessage(DirectoryNotificationMessage.NODES_UPDATED, node.getObjId(),
                    Collections.singletonList(node)));
        }
        notifications().notify(new DirectoryNotificationMessage(DirectoryNotificationMessage.PARENT_NODES_UPDATED, null, updated));
    }

    private void removed(DirectoryRemove remove) {
        DirectoryNode node = getSafeCachedNode(remove.getNode().getObjId());
        node.setRemovedFrom(remove.getRemovedFrom());
        DirectoryNode parent = remove.getRemovedFrom() != null ? getCachedNode(remove.getRemovedFrom()) : null;
        if (parent != null && parent.getChildren() != null) {
            List<DirectoryObject> children = new ArrayList<DirectoryObject>(parent.getChildren());
            children.remove(node);
            parent.setChildren(children);
        }
        notifications().notify(new DirectoryNotificationMessage(DirectoryNotificationMessage.NODE_REMOVED, node.getObjId(), node));
        notifications().notify(new DirectoryNotificationMessage(DirectoryNotificationMessage.PARENT_NODE_REMOVED, node.getObjId(), node));
    }
}
