package com.sytetix.android.ui.util;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.view.View;

import com.sytetix.android.R;

/**
 * The animations of the app's screens: the direction a fragment slides in when the navigation
 * pushes or pops it, the transitions of the call screen and the animators of its controls.
 */
public class AnimationHelper {

    /** How long a control takes to fade or slide. */
    private static final long CONTROL_DURATION = 200;
    /** One swing of the ringing phone. */
    private static final long SHAKE_DURATION = 80;
    private static final long HANGUP_DURATION = 300;

    public enum AnimationDirection {
        NO_ANIMATION,
        /** the way back: the new fragment comes from the left */
        LEFT_TO_RIGHT,
        /** the way forward: the new fragment comes from the right */
        RIGHT_TO_LEFT
    }

    /** The activity's screen changes at once. */
    public static void noAnimation(Activity activity) {
        activity.overridePendingTransition(0, 0);
    }

    /** The new screen slides up from the bottom. */
    public static void animateSlideUp(Activity activity) {
        activity.overridePendingTransition(R.anim.slide_up, 0);
    }

    /** The screens cross-fade. */
    public static void animateFadeIn(Activity activity) {
        activity.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    public static ObjectAnimator getTranslationXAnimator(View view, float fromX, float toX, long duration) {
        ObjectAnimator animator = ObjectAnimator.ofFloat(view, "translationX", fromX, toX);
        animator.setDuration(duration);
        return animator;
    }

    /** Slides the view from where it is to the translation. */
    public static ObjectAnimator getTranslationXAnimator(View view, float toX) {
        return getTranslationXAnimator(view, view.getTranslationX(), toX, CONTROL_DURATION);
    }

    /** Fades the view from its alpha to the given one. */
    public static Animator getAlphaAnimator(View view, float toAlpha) {
        ObjectAnimator animator = ObjectAnimator.ofFloat(view, "alpha", view.getAlpha(), toAlpha);
        animator.setDuration(CONTROL_DURATION);
        return animator;
    }

    /**
     * The ringing phone: a few quick swings, a pause, and again, until it is ended.
     */
    public static AnimatorSet getLoopingShakeAnimation(View view) {
        // the trailing zeros hold the phone still between two rings
        ObjectAnimator swing = ObjectAnimator.ofFloat(view, "rotation", 0f, -15f, 15f, -15f, 15f, 0f, 0f, 0f, 0f, 0f, 0f, 0f, 0f);
        swing.setDuration(SHAKE_DURATION * 12);
        swing.setRepeatCount(ValueAnimator.INFINITE);
        AnimatorSet shake = new AnimatorSet();
        shake.play(swing);
        return shake;
    }

    /** The phone is hung up: it turns by the rotation and fades out. */
    public static AnimatorSet getHangupAnimation(View view, float rotation) {
        AnimatorSet hangup = new AnimatorSet();
        hangup.playTogether(ObjectAnimator.ofFloat(view, "rotation", view.getRotation(), rotation),
                ObjectAnimator.ofFloat(view, "alpha", view.getAlpha(), 0f));
        hangup.setDuration(HANGUP_DURATION);
        return hangup;
    }
}
