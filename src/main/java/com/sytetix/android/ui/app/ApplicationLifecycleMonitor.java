package com.sytetix.android.ui.app;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Follows the app's activities: the stack of those alive, oldest first, and whether any is
 * started. Its listeners hear when an activity comes to the foreground and when the app goes to
 * the background.
 */
public class ApplicationLifecycleMonitor implements Application.ActivityLifecycleCallbacks {

    public interface Listener {
        void onNewActivityInForeground(AbstractSytetixActivity activity);

        void onAppBackgrounded();
    }

    private final List<Listener> listeners = new CopyOnWriteArrayList<Listener>();
    private final List<AbstractSytetixActivity> stack = new ArrayList<AbstractSytetixActivity>();
    private int started;

    public ApplicationLifecycleMonitor(Listener listener) {
        addListener(listener);
    }

    public void addListener(Listener listener) {
        if (listener != null) {
            listeners.add(listener);
        }
    }

    /** True when none of the app's activities is started. */
    public boolean isBackgrounded() {
        return started == 0;
    }

    /** The newest live activity of the class, or null. */
    public AbstractSytetixActivity getActivityFromStack(Class<?> activityClass) {
        for (int i = stack.size() - 1; i >= 0; i--) {
            if (stack.get(i).getClass().equals(activityClass)) {
                return stack.get(i);
            }
        }
        return null;
    }

    /** The activity below the newest one of the class, or null when there is none. */
    public AbstractSytetixActivity getPrevStackedActivity(Class<?> activityClass) {
        AbstractSytetixActivity activity = getActivityFromStack(activityClass);
        int index = stack.lastIndexOf(activity);
        return index > 0 ? stack.get(index - 1) : null;
    }

    /** Forgets the activity at once, before it is destroyed, as one finishing for good. */
    public void removeActivityFromStack(AbstractSytetixActivity activity) {
        stack.remove(activity);
    }

    public AbstractSytetixActivity getLastActivityFromStack() {
        return stack.isEmpty() ? null : stack.get(stack.size() - 1);
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        if (activity instanceof AbstractSytetixActivity) {
            stack.add((AbstractSytetixActivity) activity);
        }
    }

    @Override
    public void onActivityStarted(Activity activity) {
        started++;
    }

    @Override
    public void onActivityResumed(Activity activity) {
        if (activity instanceof AbstractSytetixActivity) {
            // the resumed activity is the newest of the stack
            stack.remove(activity);
            stack.add((AbstractSytetixActivity) activity);
            for (Listener l : listeners) {
                l.onNewActivityInForeground((AbstractSytetixActivity) activity);
            }
        }
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
        started = Math.max(0, started - 1);
        if (started == 0) {
            for (Listener l : listeners) {
                l.onAppBackgrounded();
            }
        }
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        stack.remove(activity);
    }
}
