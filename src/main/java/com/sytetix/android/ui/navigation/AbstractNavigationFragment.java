package com.sytetix.android.ui.navigation;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;

import com.sytetix.android.lib.storage.directory.DirectoryCache;
import com.sytetix.android.lib.storage.directory.DirectoryCacheMessageHandler;
import com.sytetix.android.lib.storage.directory.DirectoryListener;
import com.sytetix.android.lib.storage.directory.DirectoryNode;
import com.sytetix.android.lib.voice.VoiceInfoManager;
import com.sytetix.android.ui.app.AbstractSytetixApplication;
import com.sytetix.android.ui.util.AnimationHelper;

import java.util.List;

/**
 * A fragment of a navigation screen: it gets its payload from the one that opened it, the
 * service's messages while it shows, and what the directory tells the nodes it asked for. It
 * names its title for the action bar.
 */
public abstract class AbstractNavigationFragment extends Fragment implements DirectoryListener {

    /** The screen hosting this fragment. */
    protected BaseNavigationActivity navigationActivity;
    /** The same screen, as what the fragment asks of it: pushes, calls, profiles. */
    protected BaseNavigationActivity navigationListener;

    private Bundle payload;
    private boolean backButtonDisplayed;

    /** A fresh fragment of the same kind. */
    public abstract AbstractNavigationFragment newInstance();

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        navigationActivity = (BaseNavigationActivity) activity;
        navigationListener = navigationActivity;
    }

    @Override
    public void onResume() {
        super.onResume();
        navigationActivity.setFragmentForDeliverVap(this);
        refreshActionBar();
    }

    public void setPayload(Bundle payload) {
        this.payload = payload;
    }

    public Bundle getPayload() {
        return payload;
    }

    /** A service message while this fragment shows. */
    public void handleVapMessage(int messageCode, Object obj) {
    }

    /** The server took the session back after a reconnection. */
    public void sessionReestablished() {
    }

    /** The name of this view, for analytics. */
    public String getAnalyticsDirectoryName() {
        return "";
    }

    protected String getActionBarTitle() {
        return null;
    }

    protected String getActionBarSubtitle() {
        return null;
    }

    /** Whether the action bar shows its back button over this fragment. */
    protected boolean hasBackButton() {
        return backButtonDisplayed;
    }

    /** Shows this fragment's title, subtitle and back button in the action bar. */
    public void refreshActionBar() {
        if (navigationActivity == null || !isAdded()) {
            return;
        }
        navigationActivity.setActionBarTitle(getActionBarTitle(), getActionBarSubtitle());
        navigationActivity.showActionBarBackButton(hasBackButton());
    }

    protected void displayActionbarBackBtn(boolean display) {
        backButtonDisplayed = display;
        if (navigationActivity != null) {
            navigationActivity.showActionBarBackButton(hasBackButton());
        }
    }

    /** Stacks the fragment on the directory tab. */
    protected void showDirectoryFragment(AbstractNavigationFragment fragment) {
        showDirectoryFragment(fragment, null);
    }

    protected void showDirectoryFragment(AbstractNavigationFragment fragment, Bundle payload) {
        navigationActivity.pushFragment(BaseNavigationActivity.TAB_DIRECTORY, fragment,
                AnimationHelper.AnimationDirection.RIGHT_TO_LEFT, true, payload);
    }

    public AbstractSytetixApplication getSytetixApp() {
        return AbstractSytetixApplication.getInstance();
    }

    public DirectoryCacheMessageHandler getDir() {
        return DirectoryCache.getDirectory();
    }

    public VoiceInfoManager getVoiceInfo() {
        return getSytetixApp().getVoiceInfo();
    }

    @Override
    public void nodesAdded(List<DirectoryNode> nodes) {
    }

    @Override
    public void nodesUpdated(List<DirectoryNode> nodes) {
    }

    @Override
    public void nodeRemoved(DirectoryNode node) {
    }
}
