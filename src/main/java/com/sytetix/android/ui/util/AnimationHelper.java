package com.sytetix.android.ui.util;

/**
 * The animations of the app's screens. So far: the direction a fragment slides in when the
 * navigation pushes or pops it.
 */
public class AnimationHelper {

    public enum AnimationDirection {
        NO_ANIMATION,
        /** the way back: the new fragment comes from the left */
        LEFT_TO_RIGHT,
        /** the way forward: the new fragment comes from the right */
        RIGHT_TO_LEFT
    }
}
