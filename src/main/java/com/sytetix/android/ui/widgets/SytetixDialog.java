package com.sytetix.android.ui.widgets;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.sytetix.android.R;

/**
 * A dialog with a title, a text and two buttons, left (such as cancel) and right (such as
 * confirm), each told to the caller.
 */
public class SytetixDialog extends Dialog {

    /** Hears the dialog's buttons. */
    public interface DialogInterface {
        void onLeftButtonClicked();

        void onRightButtonClicked();
    }

    private final TextView title;
    private final TextView content;
    private final Button leftButton;
    private final Button rightButton;

    /**
     * @param cancelable      whether back or a tap outside closes it
     * @param verticalPadding the space above and below the text, in pixels
     */
    public SytetixDialog(Context context, final DialogInterface listener, boolean cancelable, float verticalPadding) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_sytetix);
        setCancelable(cancelable);
        title = (TextView) findViewById(R.id.dialog_title);
        content = (TextView) findViewById(R.id.dialog_content);
        content.setPadding(content.getPaddingLeft(), (int) verticalPadding, content.getPaddingRight(), (int) verticalPadding);
        leftButton = (Button) findViewById(R.id.dialog_left_button);
        rightButton = (Button) findViewById(R.id.dialog_right_button);
        leftButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onLeftButtonClicked();
            }
        });
        rightButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onRightButtonClicked();
            }
        });
    }

    public void setTitle(String text) {
        title.setText(text);
    }

    public void setContent(String text) {
        content.setText(text);
    }

    public void setLeftAction(String text) {
        leftButton.setText(text);
    }

    public void setRightAction(String text) {
        rightButton.setText(text);
    }
}
