package com.sytetix.android.lib.storage.directory;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import com.sytetix.protocol.util.CollectionUtil;
import com.sytetix.protocol.util.StringUtil;
import com.sytetix.protocol.vap.datamodel.DirectoryObjectId;
import com.sytetix.protocol.vap.datamodel.User;
import com.sytetix.protocol.vap.datamodel.SytetixCaseInsensitiveString;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Logger;

/**
 *
 * A pseudo EventBus/DirectoryNotifier. This class keeps collections of the listeners and notifies them
 * using the message sent as argument.
 * The recipients of the notifications passed in the argument can be :
 *  -the fav/parent listener that needs to be notified is saved here in a special variable.
 *  -the Search Listener
 *
 *  All notification are run and handled on a separate Thread, that is why this can implement
 *  a Singleton.
 */
public class DirectoryNotificationManager {

    private static Logger log = Logger.getLogger(DirectoryNotificationManager.class.getName());

    private static DirectoryNotificationManager instance;

    /**
     * Current active Fragment that requested a Directory update
     */
    protected WeakReference<DirectoryListener> activeParentListener;

    /**
     * Current Favorites Fragment
     */
    private DirectoryListener favoritesListener;

    /**
     * A set of favorites (contains the object ids)
     * Here we don't care about locally updated or not locally updated
     * here it only means that a node is a fav and needs to be notified
     */
    private Set<DirectoryObjectId> favoritesSet = Collections.synchronizedSet(new HashSet<DirectoryObjectId>());


    private Map<DirectoryObjectId, Set<WeakReference<DirectoryListener>>> listenersMap =
            new HashMap<DirectoryObjectId, Set<WeakReference<DirectoryListener>>>();


    // Temporary store of DirectoryListeners interested in an object before we have the ObjectId
    // This can happen with shared contacts, because we only get the username from a VAP call
    private Map<SytetixCaseInsensitiveString, Set<WeakReference<DirectoryListener>>> tempListenersMap =
            new HashMap<SytetixCaseInsensitiveString, Set<WeakReference<DirectoryListener>>>();


    //Listener that should be notified on any search or load more updates
    private WeakReference<SearchListener> searchListener;

    //New Yolo Listeners
    private List<WeakReference<DirectoryUpdateListener>> directoryUpdateListeners =
            new ArrayList<WeakReference<DirectoryUpdateListener>>();


    /**
     * The second argument is the thread priority handed to the platform; every queued notification
     * and every change to the listener maps below runs in order on this one thread.
     */
    private HandlerThread notificationManagerThread = new HandlerThread("DirectoryNotificationManager", 4);

    private Handler notificationManagerHandler;

    private Handler uiHandler;


    private DirectoryNotificationManager() {
        //Start a new thread so that notifications are delivered on the background thread
        notificationManagerThread.start();

        //Create a new handler so that the notifications can be sent
        notificationManagerHandler = new Handler(notificationManagerThread.getLooper());

        //Main thread handler: this will make sure that all UI listeners will be run on the UI thread
        uiHandler = new Handler(Looper.getMainLooper());
    }

    /**
     * The first call creates the instance and starts its background thread. After stopAndClear has
     * run, the next call builds a fresh instance with a new thread.
     */
    public static synchronized DirectoryNotificationManager getInstance() {
        if (instance == null) {
            instance = new DirectoryNotificationManager();
        }
        return instance;
    }

    /**
     * Main part of the code which handles who and how the notification will be sent
     *
     * @param notification the message to be delivered
     */
    public void notify(final DirectoryNotificationMessage notification) {
        // A notification with a null payload is dropped here and never reaches the background
        // queue.
        if (notification.getMessage() == null) {
            log.info("Received call to notify listeners with null message");
            return;
        }

        notificationManagerHandler.post(new Runnable() {
            @Override
            public void run() {
                notifyListeners(notification);
            }
        });

    }

    public void runOnUiHandler(final Runnable runnable){
        // Posting through the background queue first means the runnable reaches the UI queue only
        // after every notification queued before this call has been handed to the UI thread.
        notificationManagerHandler.post(new Runnable() {
            @Override
            public void run() {
                uiHandler.post(runnable);
            }
        });
    }

    private abstract class NotifyListenerRunnable implements Runnable {
        protected DirectoryNotificationMessage notification;

        public NotifyListenerRunnable(DirectoryNotificationMessage notification) {
            this.notification = notification;
        }
    }

    /**
     * Runs on the UI thread. Payload shape depends on the type: types 2, 5, 1 and 3 carry a List
     * of nodes and are skipped when it is null, while 0 and 4 carry a single node, which is passed
     * on even when null.
     */
    private class NotifyNodeListenersRunnable extends NotifyListenerRunnable {
        private Set<WeakReference<DirectoryListener>> objectListeners;

        public NotifyNodeListenersRunnable(DirectoryNotificationMessage notification,
                                           Set<WeakReference<DirectoryListener>> objectListeners) {
            super(notification);
            this.objectListeners = objectListeners;
        }

        @Override
        public void run() {
            for (WeakReference<DirectoryListener> reference : objectListeners) {
                // Cleared references are skipped. So is a favorites entry that was built while no
                // favorites listener was set.
                DirectoryListener listener = reference == null ? null : reference.get();
                if (listener != null) {
                    switch (notification.getType()) {
                        case DirectoryNotificationMessage.NODES_UPDATED:
                        case DirectoryNotificationMessage.PARENT_NODES_UPDATED:
                            List<DirectoryNode> nodes = (List) notification.getMessage();
                            if (nodes != null) {
                                listener.nodesUpdated(nodes);
                            }
                            break;

                        case DirectoryNotificationMessage.NODE_REMOVED:
                        case DirectoryNotificationMessage.PARENT_NODE_REMOVED:
                            listener.nodeRemoved((DirectoryNode) notification.getMessage());
                            break;

                        case DirectoryNotificationMessage.NODES_ADDED:
                        case 3:
                            List<DirectoryNode> childrenNodes = (List) notification.getMessage();
                            if (childrenNodes != null) {
                                listener.nodesAdded(childrenNodes);
                            }
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }


    @Deprecated
    private class NotifySearchListenerRunnable extends NotifyListenerRunnable {

        private WeakReference<SearchListener> searchListener;

        public NotifySearchListenerRunnable(DirectoryNotificationMessage notification,
                                            WeakReference<SearchListener> searchListener) {
            super(notification);
            this.searchListener = searchListener;
        }

        @Override
        public void run() {
            if (searchListener != null) {
                SearchListener listener = searchListener.get();
                if (listener != null) {
                    switch (notification.getType()) {
                        case DirectoryNotificationMessage.SEARCH_RESULTS:
                            listener.onSearchReceived(notification.getMessage());
                            break;
                        case DirectoryNotificationMessage.MORE_SEARCH_RESULTS:
                            listener.onLoadMoreSearchReceived(notification.getMessage());
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    private class NotifySearchUpdateListenerRunnable extends NotifyListenerRunnable {

        private WeakReference<DirectoryUpdateListener> searchListener;

        public NotifySearchUpdateListenerRunnable(DirectoryNotificationMessage notification,
                                            WeakReference<DirectoryUpdateListener> searchListener) {
            super(notification);
            this.searchListener = searchListener;
        }

        @Override
        public void run() {
            if (searchListener != null) {
                // The cast holds because getDirectoryNotificationListener only creates this
                // runnable for a SearchListener. For type 8 it is created but calls nothing.
                SearchListener listener = (SearchListener) searchListener.get();
                if (listener != null) {
                    switch (notification.getType()) {
                        case DirectoryNotificationMessage.SEARCH_RESULTS:
                            listener.onSearchReceived(notification.getMessage());
                            break;
                        case DirectoryNotificationMessage.MORE_SEARCH_RESULTS:
                            listener.onLoadMoreSearchReceived(notification.getMessage());
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    private class NotifyDepartmentListenerRunnable extends NotifyListenerRunnable {

        private WeakReference<DirectoryUpdateListener> departmentListener;

        public NotifyDepartmentListenerRunnable(DirectoryNotificationMessage notification,
                                            WeakReference<DirectoryUpdateListener> departmentListener) {
            super(notification);
            this.departmentListener = departmentListener;
        }

        @Override
        public void run() {
            if (departmentListener != null) {
                DepartmentsListener listener = (DepartmentsListener) departmentListener.get();
                if (listener != null) {
                    switch (notification.getType()) {
                        case 8:
                            listener.onDepartmentsReceived(notification.getMessage());
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * See who should be notified and notify the recipients from a different thread
     *
     * @param message message to be delivered
     */
    private void notifyListeners(final DirectoryNotificationMessage message) {

        // 1. First notify search
        if(searchListener != null) {
            // While a legacy search listener is registered, types 6 and 7 go only to it, and the
            // DirectoryUpdateListeners never see them.
            if (message.getType() == DirectoryNotificationMessage.SEARCH_RESULTS ||
                    message.getType() == DirectoryNotificationMessage.MORE_SEARCH_RESULTS) {

                uiHandler.post(new NotifySearchListenerRunnable(message, searchListener));
                return;
            }
        }

        if (directoryUpdateListeners.size() > 0) {
            boolean handled = handleDirectoryUpdateListenersNotification(message);
            // Only types 6, 7 and 8 can be handled here. Once any DirectoryUpdateListener accepts
            // one, the parent, object and favorites listeners are skipped.
            if(handled) return;
        }

        // 2. Then notify active parent if we have one!
        if (message.getType() >= 3 && activeParentListener != null) {
            // Types 3 and above go only to the active parent. If no parent is set, they are
            // dropped.
            Set<WeakReference<DirectoryListener>> performersSet = new HashSet<>();
            performersSet.add(activeParentListener);

            uiHandler.post(new NotifyNodeListenersRunnable(message, performersSet));
        } else if (message.getType() < 3) {
            // Gets all the listeners that wish to be notified and are registered on the
            // listener map
            Set<WeakReference<DirectoryListener>> objectListeners = listenersMap.remove(message.getObjectId());
            // remove() makes object registrations one-shot. Listeners for this id are notified
            // once and must register again to hear about the next change.
            Set<WeakReference<DirectoryListener>> performersSet = new HashSet<>();

            // Add the object listeners to the performers set
            if (!CollectionUtil.isNullOrEmpty(objectListeners)) {
                performersSet.addAll(objectListeners);
            }

            // 3. Then notify any listeners that might be favorites, but only if we haven't notified the parent already
            if (favoritesSet.contains(message.getObjectId())) {
                // favoritesListener may be null here. The runnable skips the empty reference.
                performersSet.add(new WeakReference<>(favoritesListener));
            }

            if (!performersSet.isEmpty()) {
                uiHandler.post(new NotifyNodeListenersRunnable(message, performersSet));
            }
        }
    }

    private boolean handleDirectoryUpdateListenersNotification(final DirectoryNotificationMessage notification) {
        boolean notifiedAtLeast1 = false;
        // Cleared references are not pruned here; getDirectoryNotificationListener returns null
        // for them.
        // Screens change the list on the UI thread, so it is walked and changed under its lock.
        synchronized (directoryUpdateListeners) {
            for(final WeakReference<DirectoryUpdateListener> reference : directoryUpdateListeners) {
                final NotifyListenerRunnable notifyListenerRunnable = getDirectoryNotificationListener(reference, notification);
                if(notifyListenerRunnable != null) {
                    uiHandler.post(notifyListenerRunnable);
                    notifiedAtLeast1 = true;
                }
            }
        }
        return notifiedAtLeast1;
    }

    private NotifyListenerRunnable getDirectoryNotificationListener(WeakReference<DirectoryUpdateListener> reference,
                                                                    DirectoryNotificationMessage message) {
        DirectoryUpdateListener directoryUpdateListener = reference.get();
        switch (message.getType()) {
            // A DepartmentsListener takes type 8. Any other listener falls through to the
            // SearchListener check, and a SearchListener found there still counts as handled.
            case 8:
                if (directoryUpdateListener != null && directoryUpdateListener instanceof DepartmentsListener) {
                    return new NotifyDepartmentListenerRunnable(message, reference);
                }
                // falls through to the search listener check
            case DirectoryNotificationMessage.SEARCH_RESULTS:
            case DirectoryNotificationMessage.MORE_SEARCH_RESULTS:
                if (directoryUpdateListener != null && directoryUpdateListener instanceof SearchListener) {
                    return new NotifySearchUpdateListenerRunnable(message, reference);
                }
                break;
            default:
                break;
        }
        return null;
    }

    /**
     * Registers the active parent listener
     *
     * @param listener
     */
    public void registerActiveParentListener(DirectoryListener listener) {
        activeParentListener = new WeakReference<>(listener);
    }

    public Set<WeakReference<DirectoryListener>> getObjectListeners(DirectoryObjectId objectId) {
        return listenersMap.get(objectId);
    }

    /**
     * Unregisters the active parent listener
     */
    public void unregisterActiveParentListener() {
        activeParentListener = null;
    }

    public DirectoryListener getActiveParentListener() {
        // Throws if no parent was ever registered or it was unregistered, since the reference is
        // then null.
        return activeParentListener.get();
    }

    /**
     * Replaces the current favorites listener and clears the favorites set
     *
     * @param listener
     */
    public void resetFavoritesListener(DirectoryListener listener) {
        // Favorite ids are tied to the listener, so ids added for a previous listener are
        // discarded.
        favoritesSet.clear();
        favoritesListener = listener;
    }

    /**
     * Adds a user as favorite
     *
     * @param objectId
     */
    public void addFavorite(DirectoryObjectId objectId) {
        favoritesSet.add(objectId);
    }


    /**
     * Registers the ongoing/active search listener
     *
     * @param listener
     */
    @Deprecated
    public void registerSearchListener(SearchListener listener) {
        searchListener = new WeakReference<>(listener);
    }

    /**
     * Sets the search listener to null
     */
    @Deprecated
    public void unregisterSearchListener() {
        searchListener = null;
    }

    @Deprecated
    public SearchListener getSearchListener() {
        // Throws when no search listener is registered.
        return searchListener.get();
    }

    public void registerDirectoryUpdateListener(DirectoryUpdateListener listener) {
        synchronized (directoryUpdateListeners) {
            directoryUpdateListeners.add(new WeakReference<DirectoryUpdateListener>(listener));
        }
    }


    /**
     * Removes the DirectoryUpdateListener from the list.
     * @param listener
     */
    public void unregisterDirectoryUpdateListener(DirectoryUpdateListener listener) {
        // Listeners are compared by identity. Entries whose referent has been collected are pruned
        // on the same pass.
        synchronized (directoryUpdateListeners) {
            Iterator<WeakReference<DirectoryUpdateListener>> iterator = directoryUpdateListeners.iterator();
            while (iterator.hasNext()) {
                DirectoryUpdateListener registeredListener = iterator.next().get();
                //if weak reference -> remove
                // or if weak reference equals our stopping listener -> remove
                if (registeredListener == null || registeredListener == listener) {
                    iterator.remove();
                }
            }
        }
    }


    /**
     * A null id or listener is ignored. The map is changed on the background thread, so the
     * registration is ordered with notifications queued before it.
     */
    public void registerListener(final DirectoryObjectId objectId, final DirectoryListener listener) {
        if (objectId == null || listener == null) {
            return;
        }

        notificationManagerHandler.post(new Runnable() {
            @Override
            public void run() {

                if (listenersMap.containsKey(objectId)) {
                    // WeakReference equality is identity, so registering the same listener twice
                    // for one id adds two entries; performUnregister removes both.
                    listenersMap.get(objectId).add(new WeakReference<>(listener));
                } else {
                    Set<WeakReference<DirectoryListener>> listeners = new HashSet<>();
                    listeners.add(new WeakReference<>(listener));
                    listenersMap.put(objectId, listeners);
                }
            }
        });

    }

    /**
     * The key may be null, since HashMap accepts a null key. It matches only what
     * updateListenersMapWithTempListeners builds: username followed directly by domain, or the
     * extension alone.
     */
    public void registerTempListener(final SytetixCaseInsensitiveString key, final DirectoryListener listener) {
        if (listener == null) {
            return;
        }

        notificationManagerHandler.post(new Runnable() {
            @Override
            public void run() {

                if (tempListenersMap.containsKey(key)) {
                    tempListenersMap.get(key).add(new WeakReference<>(listener));
                } else {
                    Set<WeakReference<DirectoryListener>> listeners = new HashSet<>();
                    listeners.add(new WeakReference<>(listener));
                    tempListenersMap.put(key, listeners);
                }
            }
        });
    }

    private void moveTempListenersToListenersMap(final SytetixCaseInsensitiveString key, final DirectoryObjectId objId) {
        // Removing from the temp map ensures each temporary registration is moved at most once.
        Set<WeakReference<DirectoryListener>> listeners = tempListenersMap.remove(key);
        if (!CollectionUtil.isNullOrEmpty(listeners)) {
            if (listenersMap.containsKey(objId)) {
                listenersMap.get(objId).addAll(listeners);
            } else {
                Set<WeakReference<DirectoryListener>> newListeners = new HashSet<>();
                newListeners.addAll(listeners);
                listenersMap.put(objId, newListeners);
            }
        }
    }

    public void updateListenersMapWithTempListeners(final List<User> nodes) {
        //Nothing to move for a null or empty list
        if (CollectionUtil.isNullOrEmpty(nodes)) {
            return;
        }


        notificationManagerHandler.post(new Runnable() {
            @Override
            public void run() {
                for (User user : nodes) {

                    // Users with no object id, no username or an empty domain are not matched on
                    // the username key. The extension key below is tried on its own, so one user
                    // can pull listeners from both keys into the same id.
                    if(user.getObjId() != null && user.getUsername() != null && !StringUtil.isNullOrEmpty(user.getDomain())) {
                        moveTempListenersToListenersMap(new SytetixCaseInsensitiveString(user.getUsername() + user.getDomain()), user.getObjId());
                    }

                    if(user.getObjId() != null && user.getExtension() != null) {
                        moveTempListenersToListenersMap(new SytetixCaseInsensitiveString(user.getExtension()), user.getObjId());
                    }
                }
            }
        });

    }

    protected void performUnregister(DirectoryListener listener) {
        // The active parent is cleared only when it holds this exact listener.
        if (activeParentListener != null && listener != null && listener.equals(activeParentListener.get())) {
            log.info("Unregistering " + listener.getClass().getSimpleName() + " from being an active parent listener");
            activeParentListener = null;
        }

        List<DirectoryObjectId> keysToRemove = new ArrayList<>();

        // Finds and deletes any weak references to the listener to unregister in this class' fields
        for(DirectoryObjectId objId : listenersMap.keySet()) {
            Set<WeakReference<DirectoryListener>> listenersForKey = listenersMap.get(objId);
            if (!CollectionUtil.isNullOrEmpty(listenersForKey)) {
                for (Iterator listenerIter = listenersForKey.iterator(); listenerIter.hasNext(); ) {
                    WeakReference<DirectoryListener> listenerReference = (WeakReference<DirectoryListener>) listenerIter.next();
                    // Collected references return null, which never equals a non-null listener.
                    if (listener.equals(listenerReference.get())) {
                        listenerIter.remove();
                        log.info("Removed directory listener : " + listener.getClass().getSimpleName() + " for id : " +
                                objId.getId());
                        // Every reference to it goes, as a listener registered twice for one id has two.
                    }
                }

                // Ids left with no listeners are dropped, and so are ids whose set was already
                // empty or null.
                if (listenersForKey.isEmpty()) {
                    keysToRemove.add(objId);
                }
            } else {
                keysToRemove.add(objId);
            }
        }

        // Cleans up the entries with a null or empty Set.
        for(DirectoryObjectId key : keysToRemove) {
            listenersMap.remove(key);
        }
    }

    /**
     * Posted so the removal is ordered after registrations and notifications already queued.
     */
    public void unregisterListener(final DirectoryListener listener) {
        notificationManagerHandler.post(new Runnable() {
            @Override
            public void run() {
                performUnregister(listener);
            }
        });
    }

    public void stopAndClear() {
        stopAndClear(false);
    }

    public void stopAndClear(boolean immediate) {
        if(immediate) {
            // With immediate set, all pending work on both queues is discarded, including
            // notifications not yet delivered. Otherwise the clearing below runs after everything
            // already queued.
            uiHandler.removeCallbacksAndMessages(null);
            notificationManagerHandler.removeCallbacksAndMessages(null);
        }

        notificationManagerHandler.post(new Runnable() {
            @Override
            public void run() {
                // quit() stops the loop after this runnable, so the clearing below still runs.
                // Work posted after this point is not processed.
                notificationManagerThread.quit();
                listenersMap = null;
                tempListenersMap = null;
                searchListener = null;

                activeParentListener = null;
                // Resetting the singleton lets the next getInstance start over with empty state.
                synchronized (DirectoryNotificationManager.class) {
                    instance = null;
                }
            }
        });
    }



}
