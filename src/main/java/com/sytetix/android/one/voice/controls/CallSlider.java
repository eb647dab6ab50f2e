/*
 * Two-knob swipe control for answering or declining a call. Touches on either knob go to onTouch.
 * A down claims the knob as active and dims in the background. Moves slide the knob within the
 * padded track and fade out the hint controls and the other knob. An up compares the knob's final
 * translation with the threshold and tells ActivationListener ACCEPTED or DECLINED. The accept
 * knob rests at mKnobMinX and the decline knob at mKnobMaxX, both set on layout. Every animation
 * helper reads mActiveKnob to find the other knob, so it must stay set until reset has run.
 */
package com.sytetix.android.one.voice.controls;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.content.Context;
import android.graphics.Rect;
import android.support.annotation.FloatRange;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.sytetix.android.R;
import com.sytetix.android.ui.util.AnimationHelper;
import com.sytetix.android.ui.util.UiUtil;

import java.util.ArrayList;
import java.util.List;

public class CallSlider extends FrameLayout implements View.OnTouchListener {

  /**
   * Alpha the background fades to when a knob is first pressed; reset fades it back out.
   */
  private static final float BACKGROUND_ALPHA = 0.3f;
  private ActivationListener mActivationListener;
  private FrameLayout mSliderLayout;
  private ImageView mAcceptImageView;
  private ImageView mDeclineImageView;

  /**
   * Knob that owns the current gesture, or null between gestures; while it is set, events from the
   * other knob are consumed but ignored.
   */
  private ImageView mActiveKnob;
  private int mKnobMinX;
  /**
   * Rightmost translation a knob may reach, in pixels of the slider's inner width; also the
   * resting translation of the decline knob.
   */
  private int mKnobMaxX;
  /**
   * Raw screen X of the previous event, so each move applies only the change since the last one.
   */
  private int mPreviousTouchScreenX;
  /**
   * The default of 1 means the knob must reach the far end of the track to fire.
   */
  private float thresholdToFire = 1;
  /**
   * Makes the hint controls fade out once per gesture, on the first move that actually shifts the
   * knob.
   */
  private boolean isFirstValidMoveOfTouch = true;
  private View background;
  private View chevrons;
  private View slideToAnswerText;

  public CallSlider(Context context) {
    this(context, null);
  }

  public CallSlider(Context context, AttributeSet attrs) {
    this(context, attrs, 0);
  }

  public CallSlider(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    initialize();
  }

  public enum ActivationType {
    ACCEPTED, DECLINED;
  }



  public void setActivationListener(ActivationListener activationInterface) {
    mActivationListener = activationInterface;
  }

  /**
   * slide more than  this to activate the cancel/accept
   * @param thresholdToFire - between 0 and 1. Represents the ratio of the distance from start to
   *                          destination of the sliding circle
   */
  public void setMinimumThreshold(@FloatRange(from = 0.0, to = 1.0) float thresholdToFire) {
    // @FloatRange is only checked by lint; nothing here clamps the value at run time.
    this.thresholdToFire = thresholdToFire;
  }

  private void initialize() {
    LayoutInflater inflater = (LayoutInflater) getContext()
            .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

    final FrameLayout view = (FrameLayout) inflater
            .inflate(R.layout.layout_call_slider, this);

    background = view.findViewById(R.id.background);
    chevrons = view.findViewById(R.id.chevrons);
    slideToAnswerText = view.findViewById(R.id.slide_to_answer_text);

    mSliderLayout = (FrameLayout)view.findViewById(R.id.fl_call_slider);

    mAcceptImageView = (ImageView) mSliderLayout.findViewById(R.id.iv_accept);
    // Both knobs share this view's onTouch, and the view argument tells them apart.
    mAcceptImageView.setOnTouchListener(this);

    mDeclineImageView = (ImageView) mSliderLayout.findViewById(R.id.iv_decline);
    mDeclineImageView.setOnTouchListener(this);
  }

  @Override
  protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
    super.onLayout(changed, left, top, right, bottom);
    if (changed) {
      recalculate();
      // Runs only on a changed layout: the track length is recomputed and the decline knob is
      // parked at the right end, since that position depends on measured widths.
      mDeclineImageView.setTranslationX(mKnobMaxX);
    }
  }

  private void recalculate() {
    mKnobMinX = 0;
    // Track length available to a knob's left edge. Example: slider width 500, knob width 80 and
    // padding 10 on each side give 500 - 80 - 20 = 400. The accept knob's width is used for both
    // knobs.
    mKnobMaxX = mSliderLayout.getWidth() - mAcceptImageView.getWidth() - mSliderLayout.getPaddingLeft() - mSliderLayout.getPaddingRight();
  }

  @Override
  public boolean onTouch(View view, MotionEvent event) {
    boolean eventAlreadyHandled;
    switch (event.getAction()) {
      case MotionEvent.ACTION_DOWN:
        mPreviousTouchScreenX = (int) event.getRawX();
        // A second knob pressed during a gesture does not take it over.
        final boolean touchingFresh = mActiveKnob == null;

        if (touchingFresh) {
          isFirstValidMoveOfTouch = true;
          mActiveKnob = (ImageView) view;
          animateBackgroundIn();
        }
        // Keeps a scrolling parent from stealing the drag once a knob is pressed.
        view.getParent().requestDisallowInterceptTouchEvent(true);
        eventAlreadyHandled = true;
        break;

      case MotionEvent.ACTION_MOVE:
        // True when the event comes from the knob that does not own the gesture.
        boolean alreadyBeingTouched = mActiveKnob != view;
        if (alreadyBeingTouched) {
          eventAlreadyHandled = true;

        } else {
          final int currentScreenX = (int) event.getRawX();
          Rect screenBoundsWithoutPadding = UiUtil.getScreenBoundsWithoutPadding(mSliderLayout);
          Rect viewScreenBounds = UiUtil.getScreenBounds(view);

          // Raw finger movement is scaled by 1.1 and truncated, so a 10 px drag moves the knob 11
          // px.
          int slideDeltaX = (int) ((currentScreenX - mPreviousTouchScreenX) * 1.1f);

          int minX = screenBoundsWithoutPadding.left + mKnobMinX;
          int maxX = screenBoundsWithoutPadding.left + mKnobMaxX;

          // Clamping in screen coordinates keeps the knob inside the padded track. Example: inner
          // left 50, mKnobMaxX 400, knob at screen x 420 and a delta of +40 give 460. That is
          // clamped to 450, so newX is 400.
          int viewNewScreenLeft = viewScreenBounds.left + slideDeltaX;
          if (viewNewScreenLeft < minX) {
            viewNewScreenLeft = minX;
          } else if (viewNewScreenLeft > maxX) {
            viewNewScreenLeft = maxX;
          }
          int newX = viewNewScreenLeft - screenBoundsWithoutPadding.left;

          // After the int cast this just means a non-zero delta; a zero move leaves the knob and
          // the first-move flag untouched.
          boolean slideDistanceExceedsOne = Math.abs(slideDeltaX) >= 1;
          if (slideDistanceExceedsOne) {
            view.setTranslationX(newX);

            if (isFirstValidMoveOfTouch) {
              isFirstValidMoveOfTouch = false;
              animateSliderControlsOut();
            }
          }

          // Updated even when nothing moved, so the next delta is measured from this event.
          mPreviousTouchScreenX = currentScreenX;

          eventAlreadyHandled = true;
        }
        break;

      case MotionEvent.ACTION_CANCEL:
        // reset needs mActiveKnob still set to send the dragged knob home and fade the other one
        // back, so it runs before the knob is cleared.
        reset();
        // as on UP, the next touch starts afresh
        mActiveKnob = null;
        eventAlreadyHandled = true;
        break;
      case MotionEvent.ACTION_UP:
        boolean isInactiveKnob = mActiveKnob != view;
        if (isInactiveKnob) {
          eventAlreadyHandled = true;
        } else {
          float viewPositionX = view.getTranslationX();
          // On success the knob stays where it was released and the hints stay faded; nothing in
          // this method calls reset.
          boolean activationSuccessful = handleUp((int) viewPositionX);
          if (!activationSuccessful) {
            reset();
          }
          mActiveKnob = null;
          eventAlreadyHandled = true;
        }
        break;
      default:
        // Other actions, such as extra pointers going down or up, are reported as unhandled.
        eventAlreadyHandled = false;
        break;
    }
    return eventAlreadyHandled;
  }

  private void animateSliderControlsOut() {
    chevrons.clearAnimation();
    slideToAnswerText.clearAnimation();
    View otherView = getOtherView();
    if (null != otherView) {
      otherView.clearAnimation();
    }

    List<Animator> sliderControlsAnimateOut = getSliderControlsAnimateOut();
    AnimatorSet animatorSet = new AnimatorSet();
    animatorSet.playTogether(sliderControlsAnimateOut);
    animatorSet.start();
  }

  /**
   * Returns the knob that is not active, or null between gestures; in that case the fade lists
   * leave both knobs alone.
   */
  private View getOtherView() {
    View otherView = null;
    if (mActiveKnob != null) {
      if (mActiveKnob == mAcceptImageView) {
        otherView = mDeclineImageView;
      } else {
        otherView = mAcceptImageView;
      }
    }
    return otherView;
  }

  private List<Animator> getSliderControlsAnimateIn() {
    List<Animator> animators = new ArrayList<>();
    animators.add(AnimationHelper.getAlphaAnimator(chevrons, 1.0f));
    View otherView = getOtherView();
    if (null != otherView) {
      animators.add(AnimationHelper.getAlphaAnimator(otherView, 1.0f));
    }

    animators.add(AnimationHelper.getAlphaAnimator(background, 1.0f));
    animators.add(AnimationHelper.getAlphaAnimator(slideToAnswerText, 1.0f));
    return animators;
  }

  private List<Animator> getSliderControlsAnimateOut() {
    List<Animator> animators = new ArrayList<>();
    animators.add(AnimationHelper.getAlphaAnimator(chevrons, 0.0f));
    animators.add(AnimationHelper.getAlphaAnimator(slideToAnswerText, 0.0f));
    View otherView = getOtherView();
    if (null != otherView) {
      animators.add(AnimationHelper.getAlphaAnimator(otherView, 0.0f));
    }
    return animators;
  }

  private void animateBackgroundIn() {
    // Posted, so the fade starts on a later pass of the message loop rather than during touch
    // dispatch.
    post(new Runnable() {
      @Override
      public void run() {
        background.clearAnimation();
        Animator backgroundAnimator = AnimationHelper.getAlphaAnimator(background, BACKGROUND_ALPHA);
        backgroundAnimator.start();
      }
    });
  }

  /**
   * @param viewPositionX - position of view that was down on
   * @return true if its far enough away from initial position to activate
   */
  private boolean handleUp(int viewPositionX) {
    boolean farEnough = false;
    // Example: mKnobMaxX 400 and threshold 0.75 give a limit of 300. Accept fires at translation
    // 300 or more. Decline fires at 100 or less, since it travels from 400 toward 0.
    int normalizedActivationLimit = (int) (mKnobMaxX * thresholdToFire);
    if (mActiveKnob == mAcceptImageView) {
      if (viewPositionX >= normalizedActivationLimit) {
        farEnough = true;
        onActivated(ActivationType.ACCEPTED);
      }
    } else if (mActiveKnob == mDeclineImageView) {
      if (viewPositionX <= mKnobMaxX - normalizedActivationLimit) {
        farEnough = true;
        onActivated(ActivationType.DECLINED);
      }
    }
    return farEnough;
  }

  /**
   * Restores the idle look: hints and the other knob fade back, and the dragged knob animates
   * home. With no active knob, both knobs snap to their resting translations instead.
   */
  public void reset() {
    background.clearAnimation();

    chevrons.clearAnimation();
    slideToAnswerText.clearAnimation();
    View otherView = getOtherView();
    if (null != otherView) {
      otherView.clearAnimation();
    }

    List<Animator> sliderAnimateIn = getSliderControlsAnimateIn();
    sliderAnimateIn.add(AnimationHelper.getAlphaAnimator(background, 0.0f));
    AnimatorSet animatorSet = new AnimatorSet();
    animatorSet.playTogether(sliderAnimateIn);
    animatorSet.start();

    if (mActiveKnob != null) {
      Animator translationXAnimator = AnimationHelper.getTranslationXAnimator(mActiveKnob,
              getInitialX());
      translationXAnimator.start();
    } else {
      // Reached when reset is called between gestures.
      mAcceptImageView.setTranslationX(mKnobMinX);
      mDeclineImageView.setTranslationX(mKnobMaxX);
    }
  }

  private int getInitialX() {
    int initialX;
    if (mActiveKnob == mAcceptImageView) {
      initialX = mKnobMinX;
    } else {
      initialX = mKnobMaxX;
    }
    return initialX;
  }

  /**
   * The listener is optional; without one, a successful slide still leaves the knob where it was
   * released.
   */
  private void onActivated(final ActivationType activationType) {
    if (mActivationListener != null) {
      mActivationListener.onActivate(activationType);
    }
  }

  public ImageView getAcceptKnob() {
    return mAcceptImageView;
  }

  public ImageView getDeclineKnob() {
    return mDeclineImageView;
  }

  public interface ActivationListener {
    void onActivate(ActivationType type);
  }

}
