/*
 * Shows a progress-style dialog from the dialog_post layout with one changeable line of text; show
 * and dismiss just delegate to Dialog.
 */
package com.bravelin.client.view;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.widget.TextView;

import com.bravelin.client.R;

public class LoadingDialog extends Dialog {

    TextView messageView;

    public LoadingDialog(Context context) {
        super(context, R.style.KbTheme_dialog_Dim);
        setContentView(R.layout.dialog_post);
        messageView = (TextView) findViewById(R.id.tvLoad);

        setCancelable(true);
        // The back key cancels, but outside taps do not.
        setCanceledOnTouchOutside(false);
    }

    public LoadingDialog(Activity context, String message) {
        this(context);
        // A null or empty message falls back to the built-in "请求中" label.
        if (message == null || message.length() == 0) {
            messageView.setText("请求中");
        } else {
            messageView.setText(message);
        }

    }

    @Override
    public void show() {
        super.show();
    }

    @Override
    public void dismiss() {
        super.dismiss();
    }

    public void setMessage(String message) {

        // Unlike the constructor, this has no fallback: a null or empty message is set as given.
        messageView.setText(message);
    }
}
