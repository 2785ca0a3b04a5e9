/*
 * Dialog with a title, a message and two buttons, built from dialog_confirm. setPositiveButton and
 * setNegativeButton share bindButton, which sets the label and installs a click handler. The
 * handler first calls the listener with this dialog and BUTTON_POSITIVE or BUTTON_NEGATIVE, then
 * dismisses.
 */
package com.lordavia.instaqrcode.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.lordavia.instaqrcode.R;

/**
 * 确认对话框：标题、消息、确定与取消两个按钮，点按钮后执行回调并关闭。
 */
public class ConfirmDialog extends Dialog {
    private final TextView titleView;
    private final TextView messageView;
    private final Button positiveButton;
    private final Button negativeButton;

    public ConfirmDialog(Context context) {
        super(context);
        // The feature request must come before setContentView, or the platform throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_confirm);
        titleView = (TextView) findViewById(R.id.dialog_title);
        messageView = (TextView) findViewById(R.id.dialog_message);
        positiveButton = (Button) findViewById(R.id.dialog_positive);
        negativeButton = (Button) findViewById(R.id.dialog_negative);
    }

    @Override
    public void setTitle(int titleId) {
        titleView.setText(titleId);
    }

    public void setMessage(String message) {
        messageView.setText(message);
    }

    public void setPositiveButton(int textRes, DialogInterface.OnClickListener listener) {
        bindButton(positiveButton, textRes, listener, DialogInterface.BUTTON_POSITIVE);
    }

    public void setNegativeButton(int textRes, DialogInterface.OnClickListener listener) {
        bindButton(negativeButton, textRes, listener, DialogInterface.BUTTON_NEGATIVE);
    }

    private void bindButton(Button button, int textRes, final DialogInterface.OnClickListener listener, final int which) {
        button.setText(textRes);
        button.setOnClickListener(v -> {
            listener.onClick(this, which);
            // Dismissal comes after the listener, so the listener can still read the dialog's
            // views.
            dismiss();
        });
    }
}
