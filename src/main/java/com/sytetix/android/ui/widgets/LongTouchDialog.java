package com.sytetix.android.ui.widgets;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.TextView;

/**
 * A dialog that shows at once: a message, a hint under it and one button. A long touch on the
 * message does what the button does not: it lets staff who know it skip past.
 */
public class LongTouchDialog extends AlertDialog {

    public interface Listener {
        void onLongTouch();

        void onButtonClick();
    }

    public LongTouchDialog(Context context, int messageResId, int hintResId, int buttonResId, final Listener listener) {
        super(context);
        TextView message = new TextView(context);
        int padding = (int) (16 * context.getResources().getDisplayMetrics().density);
        message.setPadding(padding, padding, padding, padding);
        message.setText(context.getString(messageResId) + "\n\n" + context.getString(hintResId));
        message.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                listener.onLongTouch();
                return true;
            }
        });
        setView(message);
        setCancelable(false);
        setButton(BUTTON_POSITIVE, context.getString(buttonResId), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                listener.onButtonClick();
            }
        });
        show();
    }
}
