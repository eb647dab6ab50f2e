/*
 * LinearLayout that fills itself from voice_controls_view. Every constructor ends in init, which
 * ignores attrs and defStyle and only inflates, so the child controls come entirely from that
 * layout.
 */
package com.sytetix.android.one.voice.controls;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;

import com.sytetix.android.R;

public class VoiceCtrlsView extends LinearLayout {

  public VoiceCtrlsView(Context context) {
    super(context);
    init(null, 0);
  }

  public VoiceCtrlsView(Context context, AttributeSet attrs) {
    super(context, attrs);
    init(attrs, 0);
  }

  public VoiceCtrlsView(Context context, AttributeSet attrs,
                        int defStyle) {
    super(context, attrs, defStyle);
    init(attrs, defStyle);
  }

  private void init(AttributeSet attrs, int defStyle) {
    LayoutInflater inflater = (LayoutInflater) getContext()
            .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    // With attachToRoot true, the layout's views become children of this view.
    inflater.inflate(R.layout.voice_controls_view, this, true);
  }
}
