/*
 * Builds a dialog from dialog_alert_base_layout whose title, message, buttons and separator lines
 * all start hidden. Each setter reveals the parts it fills, and show() decides the divider last.
 * The views are looked up in the constructor, so setters work any time after construction. The
 * buttons must be configured before show() for the divider to match them.
 */
package com.bravelin.client.view;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.bravelin.client.R;

public class CustomAlertDialog extends Dialog {


    TextView titleView;
    TextView messageView;

    Button positiveBtn;
    Button negativeBtn;

    View titleLine;
    View contentLine;
    View divider;

    public CustomAlertDialog(Context context) {
        super(context, R.style.KbTheme_dialog_Dim);

        setContentView(R.layout.dialog_alert_base_layout);
        setCancelable(true);
        // The back key still cancels, but a tap outside the dialog does not.
        setCanceledOnTouchOutside(false);

        titleView = (TextView) findViewById(R.id.tv_title);
        messageView = (TextView) findViewById(R.id.tv_msg);
        positiveBtn = (Button) findViewById(R.id.btn_positive);
        negativeBtn = (Button) findViewById(R.id.btn_negetive);

        titleLine = findViewById(R.id.view_line_title_sparater);
        contentLine = findViewById(R.id.view_line_content_sparater);
        divider = findViewById(R.id.view_separater);


        // The divider is not hidden here, because show() sets its visibility every time.
        positiveBtn.setVisibility(View.GONE);
        negativeBtn.setVisibility(View.GONE);
        titleView.setVisibility(View.GONE);
        messageView.setVisibility(View.GONE);
        contentLine.setVisibility(View.GONE);
        titleLine.setVisibility(View.GONE);

    }


    @Override
    public void setTitle(CharSequence title) {
        titleView.setText(title);
        titleView.setVisibility(View.VISIBLE);
        titleLine.setVisibility(View.VISIBLE);
    }

    public void setNegativeButton(String text, final OnClickListener listener) {
        negativeBtn.setVisibility(View.VISIBLE);
        negativeBtn.setText(text);
        // The click is forwarded as this dialog plus BUTTON_NEGATIVE. Nothing dismisses the dialog
        // here, so the listener has to do that itself.
        negativeBtn.setOnClickListener(new View.OnClickListener() {
                                           @Override
                                           public void onClick(View v) {
                                               listener.onClick(CustomAlertDialog.this, BUTTON_NEGATIVE);
                                           }
                                       }
        );

    }

    public void setPositiveButton(String text, final OnClickListener listener) {
        positiveBtn.setVisibility(View.VISIBLE);
        positiveBtn.setText(text);
        positiveBtn.setOnClickListener(new View.OnClickListener() {
                                           @Override
                                           public void onClick(View v) {
                                               // Follows the same pattern as the negative button,
                                               // passing BUTTON_POSITIVE instead.
                                               listener.onClick(CustomAlertDialog.this, BUTTON_POSITIVE);
                                           }
                                       }
        );
    }

    public void setMessage(CharSequence message) {
        messageView.setText(message);
        messageView.setVisibility(View.VISIBLE);

        contentLine.setVisibility(View.VISIBLE);
    }


    @Override
    public void show() {
        // The divider appears only when both buttons are visible; with one button or none it is
        // hidden.
        if(positiveBtn.getVisibility()==View.VISIBLE && negativeBtn.getVisibility() == View.VISIBLE){
            divider.setVisibility(View.VISIBLE);
        }else{
            divider.setVisibility(View.GONE);
        }
        super.show();
    }



}
