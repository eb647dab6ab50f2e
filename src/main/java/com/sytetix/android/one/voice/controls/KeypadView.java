/*
 * Twelve-key DTMF keypad inflated from keypad_view. Each key layout in mResIds gets this view as
 * its click and long-click listener and has system click sounds turned off. Every press plays its
 * own tone through DTMFTonePlayer before being reported to KeypadListener. A press is reported as
 * a category plus a key code: digits 0 to 9 keep their value, star is 10 and hash is 11. Category
 * 0 means phone-dialer mode, 1 the other style, and 2 a long press on 0 or star.
 */
package com.sytetix.android.one.voice.controls;

import android.content.Context;
import android.media.ToneGenerator;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.sytetix.android.R;
import com.sytetix.android.one.voice.sounds.DTMFTonePlayer;

public class KeypadView extends LinearLayout
    implements View.OnClickListener, View.OnLongClickListener {

  /**
   * Key container ids; updateButtonsSrcs casts each one to LinearLayout, so each must be one in
   * keypad_view.
   */
  static int[] mResIds = {R.id.keypad_d0, R.id.keypad_d1, R.id.keypad_d2, R.id.keypad_d3,
      R.id.keypad_d4, R.id.keypad_d5, R.id.keypad_d6, R.id.keypad_d7, R.id.keypad_d8,
      R.id.keypad_d9, R.id.keypad_dstar, R.id.keypad_dhash };

  /**
   * Only index 0 is applied here, when not in phone-dialer mode.
   */
  static int[] mSelectors =
      {R.drawable.selector_voice_control_keypad_bg, R.drawable.selector_keypad_grey};

  private boolean mPhoneDialer = false;
  private KeypadListener mKPListener = null;

  public KeypadView(Context context) {
    super(context);
    init(null, 0);
  }

  public KeypadView(Context context, AttributeSet attrs) {
    super(context, attrs);
    init(attrs, 0);
  }

  public KeypadView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    init(attrs, defStyle);
  }

  private void init(AttributeSet attrs, int defStyle) {
    if (attrs != null) {
      // Read as the app attribute phoneDialer so XML can set the mode; it defaults to false.
      mPhoneDialer = attrs.getAttributeBooleanValue("http://schemas.android.com/apk/res-auto", "phoneDialer", false);
    }
    LayoutInflater inflater = (LayoutInflater) getContext()
            .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    inflater.inflate(R.layout.keypad_view, this, true);
    // Runs after inflation because the key ids are looked up among the inflated children.
    updateButtonsSrcs();
  }

  private void updateButtonsSrcs() {
    for (int i = 0; i < mResIds.length; i++) {
      LinearLayout v = (LinearLayout)findViewById(mResIds[i]);
      // In dialer mode the layout's own backgrounds and text colours are kept.
      if (!mPhoneDialer) {
        v.setBackgroundResource(mSelectors[0]);
        setTextColor(v, getResources().getColor(R.color.white));
      }
      v.setOnClickListener(this);
      v.setOnLongClickListener(this);
      v.setSoundEffectsEnabled(false);
    }
  }

  private void setTextColor(LinearLayout parent, int color) {
    // Only direct TextView children are recoloured; text nested deeper keeps its colour.
    int count = parent.getChildCount();
    for (int i = 0; i < count; i++) {
      View v = parent.getChildAt(i);
      if (v instanceof TextView) {
        ((TextView)v).setTextColor(color);
      }
    }
  }

  public boolean getPhoneDialer() {
    return mPhoneDialer;
  }

  public void setPhoneDialer(boolean dialer) {
    mPhoneDialer = dialer;
    updateButtonsSrcs();
  }

  public void setKeypadListener(KeypadListener listen) {
    mKPListener = listen;
  }

  @Override
  public void onClick(View v) {
    // The category tells the listener which mode the keypad is in: 0 for dialer, 1 otherwise.
    int category = mPhoneDialer ? 0 : 1;
    switch (v.getId()) {
      case R.id.keypad_d0:
        DTMFTonePlayer.playTone(ToneGenerator.TONE_DTMF_0);
        // mKPListener must be set before any key is clicked, because it is called without a null
        // check.
        mKPListener.keyPressed(category, 0);
        break;
      case R.id.keypad_d1:
        DTMFTonePlayer.playTone(ToneGenerator.TONE_DTMF_1);
        mKPListener.keyPressed(category, 1);
        break;
      case R.id.keypad_d2:
        DTMFTonePlayer.playTone(ToneGenerator.TONE_DTMF_2);
        mKPListener.keyPressed(category, 2);
        break;
      case R.id.keypad_d3:
        DTMFTonePlayer.playTone(ToneGenerator.TONE_DTMF_3);
        mKPListener.keyPressed(category, 3);
        break;
      case R.id.keypad_d4:
        DTMFTonePlayer.playTone(ToneGenerator.TONE_DTMF_4);
        mKPListener.keyPressed(category, 4);
        break;
      case R.id.keypad_d5:
        DTMFTonePlayer.playTone(ToneGenerator.TONE_DTMF_5);
        mKPListener.keyPressed(category, 5);
        break;
      case R.id.keypad_d6:
        DTMFTonePlayer.playTone(ToneGenerator.TONE_DTMF_6);
        mKPListener.keyPressed(category, 6);
        break;
      case R.id.keypad_d7:
        DTMFTonePlayer.playTone(ToneGenerator.TONE_DTMF_7);
        mKPListener.keyPressed(category, 7);
        break;
      case R.id.keypad_d8:
        DTMFTonePlayer.playTone(ToneGenerator.TONE_DTMF_8);
        mKPListener.keyPressed(category, 8);
        break;
      case R.id.keypad_d9:
        DTMFTonePlayer.playTone(ToneGenerator.TONE_DTMF_9);
        mKPListener.keyPressed(category, 9);
        break;
      // '#' plays ToneGenerator.TONE_DTMF_P and is key 11.
      case R.id.keypad_dhash:
        DTMFTonePlayer.playTone(ToneGenerator.TONE_DTMF_P);
        mKPListener.keyPressed(category, 11);
        break;
      case R.id.keypad_dstar:
        DTMFTonePlayer.playTone(ToneGenerator.TONE_DTMF_S);
        // Star reports key 10.
        mKPListener.keyPressed(category, 10);
        break;
    }
  }

  @Override
  public boolean onLongClick(View v) {
    // Returning true for 0 and star consumes the long press, so no click follows and the press is
    // reported once, with category 2. Other keys return false, so their normal click still fires
    // on release.
    switch (v.getId()) {
      case R.id.keypad_d0:
        DTMFTonePlayer.playTone(ToneGenerator.TONE_DTMF_0);
        mKPListener.keyPressed(2, 0);
        return true;
      case R.id.keypad_dstar:
        DTMFTonePlayer.playTone(ToneGenerator.TONE_DTMF_S);
        mKPListener.keyPressed(2, 10);
        return true;
    }
    return false;
  }

}
