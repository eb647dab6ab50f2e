package com.sytetix.android.ui.directory.profile;

import com.sytetix.android.lib.storage.directory.DirectoryCache;
import com.sytetix.android.lib.storage.directory.DirectoryListener;
import com.sytetix.android.lib.storage.directory.DirectoryNode;
import com.sytetix.android.lib.storage.directory.DirectoryNotificationManager;

import java.util.List;

/**
 * The user a profile screen shows, kept up to date: it asks the directory for the user (with the
 * assignments) and hears of the user's changes until destroyed. A party that is no directory user
 * (id "-1") is shown as it came.
 */
public class UserProfile implements DirectoryListener {

    /** Hears what the profile learns. */
    public interface Listener {
        /** The user's data, assignments included, is known. */
        void assignmentDataComplete();

        /** The directory could not tell more of the user than the screen got. */
        void assignmentDataIncomplete();

        /** The user changed, such as the presence. */
        void userUpdated();
    }

    private DirectoryNode user;
    private Listener listener;

    public UserProfile(DirectoryNode user, Listener listener) {
        this.user = user;
        this.listener = listener;
        if (isDirectoryUser()) {
            DirectoryNode cached = DirectoryCache.getDirectory().getUpdatedNode(user.getObjId(), null, this);
            if (cached != null) {
                // the node's role and place stay, as in nodesAdded
                this.user = new DirectoryNode(cached);
                this.user.setTag(user.getTag());
                this.user.setWorkLocation(user.getUserLocation());
            }
        } else {
            listener.assignmentDataIncomplete();
        }
    }

    public DirectoryNode getUser() {
        return user;
    }

    public boolean isDirectoryUser() {
        return user.getObjId() != null && !"-1".equals(user.getObjId().getId());
    }

    /** Stops hearing of the user. */
    public void destroy() {
        listener = null;
        DirectoryNotificationManager.getInstance().unregisterListener(this);
    }

    /** Hears of the user again after {@link #destroy}, asking the directory for the user anew. */
    public void resume(Listener listener) {
        if (this.listener == null && isDirectoryUser()) {
            this.listener = listener;
            DirectoryCache.getDirectory().getUpdatedNode(user.getObjId(), null, this);
        }
    }

    @Override
    public void nodesAdded(List<DirectoryNode> nodes) {
        DirectoryNode cached = DirectoryCache.getDirectory().getCachedNode(user.getObjId());
        if (listener == null) {
            return;
        }
        if (cached != null) {
            String tag = user.getTag();
            String workLocation = user.getUserLocation();
            user = new DirectoryNode(cached);
            user.setTag(tag);
            user.setWorkLocation(workLocation);
            // to hear of the user's next changes
            DirectoryNotificationManager.getInstance().registerListener(user.getObjId(), this);
            listener.assignmentDataComplete();
        } else {
            listener.assignmentDataIncomplete();
        }
    }

    @Override
    public void nodesUpdated(List<DirectoryNode> nodes) {
        for (DirectoryNode node : nodes) {
            if (node.equals(user) && listener != null) {
                user.setPresence(node.getPresence());
                DirectoryNotificationManager.getInstance().registerListener(user.getObjId(), this);
                listener.userUpdated();
            }
        }
    }

    @Override
    public void nodeRemoved(DirectoryNode node) {
    }
}
