/*
 * Animated arrow hint made of eight copies of one drawable: four plain and four mirrored
 * horizontally. onMeasure sizes every arrow from the view height and the drawable's aspect ratio,
 * and layoutChildren places them in two rows. The first changed layout starts an endless loop:
 * each side's arrows in turn slide toward the middle while brightening, then all slide back and
 * dim together. leftViews and rightViews hold the same ImageViews as the children, left ones
 * first, so the child index decides the row.
 */
package com.sytetix.android.one.voice.controls;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.BitmapFactory;
import android.support.annotation.NonNull;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.sytetix.android.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class SlideIndicatorView extends FrameLayout {
  /**
   * Four arrows per side; layoutChildren also treats the first four children as the upper row.
   */
  private static final int IMAGES_PER_ROW = 4;
  private static final int NUMBER_OF_ROWS = 2;
  private static final float INITIAL_ALPHA = 0.5f;
  private static final float FINAL_ALPHA = 1.0f;
  private static final float RATIO_INDICATOR_HEIGHT_TO_TOTAL_HEIGHT = 0.19626f;
  private static final float RATIO_TOP_PADDING_TO_TOTAL_HEIGHT = 0.26168f;
  private static final float RATIO_CENTER_PADDING_TO_TOTAL_HEIGHT = 0.13084f;
  /**
   * Length of each slide-and-fade step in milliseconds; DELAY_BEFORE_NEXT is the hold at full
   * alpha before the next arrow on the same side starts.
   */
  private static final long PULSE_DURATION = 350l;

  private static final long DELAY_BEFORE_NEXT = 100l;

  private int childWidth;      // all children of this view have same width
  private int childHeight;     // all children of this view have same height
  private int firstRowVerticalPadding;
  private int secondRowVerticalPadding;
  private int internalHorizontalPadding;

  /**
   * A third of the child width; the first arrow starts this far from the left edge.
   */
  private int initialOffset;
  /**
   * Distance each arrow slides toward the middle: left arrows move right by it, right arrows move
   * left.
   */
  private int distanceToMoveBothSidesSoMiddleImagesLinesUp;

  private float imageAspectRatio;
  /**
   * Guards beginAnimation so repeated changed layouts do not start extra loops.
   */
  private boolean isAnimating = false;

  @NonNull
  private List<ImageView> leftViews = new ArrayList<>();
  @NonNull private List<ImageView> rightViews = new ArrayList<>();

  public SlideIndicatorView(Context context) {
    this(context, null);
  }

  public SlideIndicatorView(Context context, AttributeSet attrs) {
    this(context, attrs, 0);
  }

  public SlideIndicatorView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    initialize(context);
  }

  private void initialize(Context context) {
    calculateAspectRatio();

    // Left views are added first, so they become children 0 to 3.
    leftViews.addAll(createImages(context, getIndicatorDrawable()));
    rightViews.addAll(createImages(context, getIndicatorDrawable(), true));

    for (ImageView leftView : leftViews) {
      addView(leftView);
    }

    for (ImageView rightView : rightViews) {
      addView(rightView);
    }
  }

  private List<ImageView> createImages(Context context, int drawableId,
                                       boolean swapSides) {
    List<ImageView> images = new ArrayList<>();
    for (int i = 0; i < IMAGES_PER_ROW; i++) {
      ImageView imageView = new ImageView(context);
      imageView.setScaleType(ImageView.ScaleType.FIT_XY);
      imageView.setImageResource(drawableId);
      imageView.setAlpha(INITIAL_ALPHA);

      if (swapSides) {
        // A negative scale mirrors the arrow, so the right side points the opposite way.
        imageView.setScaleX(-1);
      }

      images.add(imageView);
    }
    return images;
  }

  private List<ImageView> createImages(Context context, int drawableId) {
    return createImages(context, drawableId, false);
  }

  private void calculateAspectRatio() {
    BitmapFactory.Options options = new BitmapFactory.Options();
    // Decodes only the bitmap's dimensions, without allocating pixels, to get width divided by
    // height.
    options.inJustDecodeBounds = true;
    BitmapFactory.decodeResource(getResources(), getIndicatorDrawable(), options);
    int imageHeight = options.outHeight;
    int imageWidth = options.outWidth;
    imageAspectRatio = (float) imageWidth / imageHeight;
  }

  protected int getIndicatorDrawable() {
    return R.drawable.von_voice_incall_arrow_a;
  }

  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    super.onMeasure(widthMeasureSpec, heightMeasureSpec);

    // A zero size would make every derived size zero, so the children are not re-measured until a
    // real size arrives.
    if (getMeasuredWidth() == 0 || getMeasuredHeight() == 0) {
      return;
    }

    float totalWidth = getMeasuredWidth();
    float totalHeight = getMeasuredHeight();

    // Example: a height of 200 gives a child height of about 39.
    float childHeight = RATIO_INDICATOR_HEIGHT_TO_TOTAL_HEIGHT * totalHeight;
    int[] childWidthAndPadding = calculateChildWidthAndInternalPadding(totalWidth, childHeight);

    this.childWidth = childWidthAndPadding[0];
    this.childHeight = (int) childHeight;

    // Example: child width 50 gives an offset of round(16.67) = 17 and a slide distance of
    // round(33 / 2) = 17.
    this.initialOffset = Math.round(this.childWidth / 3f);
    this.distanceToMoveBothSidesSoMiddleImagesLinesUp =
        Math.round((childWidth - initialOffset) / 2f);
    this.firstRowVerticalPadding = (int) (RATIO_TOP_PADDING_TO_TOTAL_HEIGHT * totalHeight);
    this.secondRowVerticalPadding = (int) (RATIO_CENTER_PADDING_TO_TOTAL_HEIGHT * totalHeight);
    this.internalHorizontalPadding = childWidthAndPadding[1];

    int count = getChildCount();
    for (int i = 0; i < count; i++) {
      View child = getChildAt(i);
      // OR-ing EXACTLY with the size builds an exact measure spec of that many pixels.
      child.measure(MeasureSpec.EXACTLY | this.childWidth,
          MeasureSpec.EXACTLY | this.childHeight);
    }
  }

  /**
   * @return  int[] {
   *            childWidth - width of each slider  item
   *            internalHorizontalPadding - the padding between each slider item.
   *                                        left side and right side should ignore this.
   *          }
   */
  private int[] calculateChildWidthAndInternalPadding(float totalWidth, float childHeight) {
    float childWidth = imageAspectRatio * childHeight;
    // Each side gets half the width. Example: width 800, child height 100 and aspect ratio 0.5
    // give child width 50, 400 - 200 = 200 spare px and padding 66. With aspect 1.2 the arrows
    // need 480 > 400, so width falls back to 800 / 8 = 100 and padding to 0.
    float availableSpace = (totalWidth / 2f) - (IMAGES_PER_ROW * childWidth);

    int childWidthInt;
    int internalHorizontalPadding;
    if (availableSpace > 0) {
      internalHorizontalPadding = (int) (availableSpace / (IMAGES_PER_ROW - 1));
      childWidthInt = (int) (childWidth);
    } else {
      childWidthInt = (int) (totalWidth / 8);
      internalHorizontalPadding = 0;
    }
    return new int[]{ childWidthInt, internalHorizontalPadding };
  }

  @Override
  protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
    // Children are laid out on every pass so positions follow the latest measurement; the
    // animation starts only on a changed layout.
    layoutChildren(left, top, right, bottom);
    if (changed) {
      beginAnimation();
    }
  }


  void layoutChildren(int left, int top, int right, int bottom) {
    int count = getChildCount();

    // Example with width 50, padding 66 and offset 17: children 0 to 3 sit at x 17, 133, 249 and
    // 365. After child 3 the step is 50 - 17 = 33, so children 4 to 7 sit at 398, 514, 630 and
    // 746.
    int childLeft = initialOffset;
    // With eight children this is index 3, the last left arrow.
    int leftSideEnd = (count / 2) - 1;
    for (int i = 0; i < count; i++) {
      View child = getChildAt(i);
      if (child.getVisibility() == GONE) continue;

      int childWidth = child.getMeasuredWidth();
      int childHeight = child.getMeasuredHeight();

      boolean onFirstRow = i < IMAGES_PER_ROW;
      int childTop;
      if (onFirstRow) {
        childTop = 0 + firstRowVerticalPadding;
      } else {
        // The second row sits one child height plus the center padding below the first.
        childTop = 0 + firstRowVerticalPadding + secondRowVerticalPadding + this.childHeight;
      }
      child.layout(childLeft, childTop, childLeft + childWidth, childTop + childHeight);

      if (i != leftSideEnd) {
        childLeft += this.childWidth + internalHorizontalPadding;
      } else {
        childLeft += this.childWidth - initialOffset;
      }
    }
  }

  private void beginAnimation() {
    if (isAnimating) return;
    isAnimating = true;

    AnimatorSet pulseOneByOneAnimation = getPulseOneByOneAnimation();
    AnimatorSet allAtOnceAnimation = getAllAtOnceAnimation();
    final AnimatorSet animationLoop = new AnimatorSet();
    // One cycle is the pulse toward the middle followed by the joint return.
    animationLoop.playSequentially(pulseOneByOneAnimation, allAtOnceAnimation);
    animationLoop.addListener(new AnimatorListenerAdapter() {
      @Override
      public void onAnimationEnd(Animator animation) {
        // Restarting through post begins the next cycle on a later message loop pass rather than
        // inside the end callback of the same set.
        post(new Runnable() {
          @Override
          public void run() {
            animationLoop.start();
          }
        });
      }
    });
    animationLoop.start();
  }

  @NonNull
  private AnimatorSet getAllAtOnceAnimation() {
    List<Animator> leftBackFromCenterAnimationAllAtOnce = moveAndAlpha(leftViews, distanceToMoveBothSidesSoMiddleImagesLinesUp, 0, FINAL_ALPHA, INITIAL_ALPHA, PULSE_DURATION, 0);
    // Here all arrows play together, so the reversed right order does not affect timing.
    List<Animator> rightBackFromCenterAnimationAllAtOnce = moveAndAlpha(getRightHalfAnimationOrder(), -distanceToMoveBothSidesSoMiddleImagesLinesUp, 0, FINAL_ALPHA, INITIAL_ALPHA, PULSE_DURATION, 0);

    AnimatorSet leftAnimatorSet = new AnimatorSet();
    leftAnimatorSet.playTogether(leftBackFromCenterAnimationAllAtOnce);
    AnimatorSet rightAnimatorSet = new AnimatorSet();
    rightAnimatorSet.playTogether(rightBackFromCenterAnimationAllAtOnce);
    AnimatorSet together = new AnimatorSet();
    together.playTogether(leftAnimatorSet, rightAnimatorSet);
    return together;
  }

  @NonNull
  private AnimatorSet getPulseOneByOneAnimation() {
    List<Animator> leftToCenterAnimationOneByOne =
        moveAndAlpha(leftViews, 0, distanceToMoveBothSidesSoMiddleImagesLinesUp, INITIAL_ALPHA, FINAL_ALPHA, PULSE_DURATION, DELAY_BEFORE_NEXT);
    List<Animator> rightToCenterAnimationOneByOne =
        moveAndAlpha(getRightHalfAnimationOrder(), 0, -distanceToMoveBothSidesSoMiddleImagesLinesUp, INITIAL_ALPHA, FINAL_ALPHA, PULSE_DURATION, DELAY_BEFORE_NEXT);

    AnimatorSet leftAnimatorSet = new AnimatorSet();
    leftAnimatorSet.playSequentially(leftToCenterAnimationOneByOne);
    AnimatorSet rightAnimatorSet = new AnimatorSet();
    rightAnimatorSet.playSequentially(rightToCenterAnimationOneByOne);
    AnimatorSet together = new AnimatorSet();
    together.playTogether(leftAnimatorSet, rightAnimatorSet);
    return together;
  }

  private List<ImageView> getRightHalfAnimationOrder() {
    List<ImageView> rightViewsInReverse = new ArrayList<>();
    rightViewsInReverse.addAll(rightViews);
    Collections.reverse(rightViewsInReverse);
    return rightViewsInReverse;
  }

  /**
   * Builds one set per view: the slide and the fade run together for durationPerAnimation, then a
   * constant-alpha animator holds for delayBeforeNext. In a sequential set this hold becomes the
   * gap before the next arrow; with 0 it adds nothing.
   */
  private List<Animator> moveAndAlpha(List<? extends View> views, float fromX, float toX,
                                      float initialAlpha, float finalAlpha, long durationPerAnimation,
                                      long delayBeforeNext) {
    List<Animator> animations = new ArrayList<>();
    for (View view : views) {
      ObjectAnimator translate =
          ObjectAnimator.ofFloat(view, "translationX", fromX, toX);
      translate.setDuration(durationPerAnimation);

      Animator alphaUp =
          ObjectAnimator.ofFloat(view, "alpha", initialAlpha, finalAlpha);
      alphaUp.setDuration(durationPerAnimation);

      Animator delayBeforeFadeOut =
          ObjectAnimator.ofFloat(view, "alpha", finalAlpha, finalAlpha);
      delayBeforeFadeOut.setDuration(delayBeforeNext);

      AnimatorSet animatorSet = new AnimatorSet();
      animatorSet
          .play(translate)
          .with(alphaUp);
      animatorSet
          .play(delayBeforeFadeOut)
          .after(alphaUp);

      animations.add(animatorSet);
    }
    return animations;
  }
}
