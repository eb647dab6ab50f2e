package com.sytetix.android.ui.util;

import java.lang.ref.WeakReference;

/**
 * A runnable posted for later that keeps only a weak reference to its target, so a pending post
 * does not keep a finished activity alive; it does nothing once the target is gone.
 */
public abstract class DelayedWeakRefRunnable<T> implements Runnable {

    private final WeakReference<T> ref;

    public DelayedWeakRefRunnable(T target) {
        ref = new WeakReference<T>(target);
    }

    @Override
    public final void run() {
        T target = ref.get();
        if (target != null) {
            weakRefRun(target);
        }
    }

    /** Runs with the target, which is still alive. */
    public abstract void weakRefRun(T target);
}
