package com.sytetix.android.ui.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * An invisible area around a small control that takes touches for it: every touch in the area
 * goes to the delegate view as if it had touched the control.
 */
public class ActivationArea extends View {

    private View delegateView;

    public ActivationArea(Context context) {
        super(context);
    }

    public ActivationArea(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setDelegateView(View delegateView) {
        this.delegateView = delegateView;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return delegateView != null && delegateView.dispatchTouchEvent(event);
    }
}
