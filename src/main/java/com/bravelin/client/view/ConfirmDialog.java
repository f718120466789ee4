/*
 * Shows a modal yes/no prompt built from the alert_dialog layout. It reports the choice through
 * ResultCallback together with the caller's integer tag, so one callback can tell several dialogs
 * apart. The constructor only stores the texts. The views are looked up and filled in onCreate,
 * and a button click sends the result and then dismisses the dialog.
 */
package com.bravelin.client.view;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.bravelin.client.R;
import com.bravelin.client.util2.PriceUtils;

public class ConfirmDialog extends Dialog implements View.OnClickListener {

    private TextView titleView;
    private TextView messageView;

    private Button positiveBtn;
    private Button negativeBtn;

    private String title;

    private String message;

    private String positiveText;

    private String negativeText;

    private ResultCallback resultCallback;

    private Context context;

    private boolean showNegative = true;

    /**
     * Passed back unchanged as the first argument of onResult.
     */
    private int tag;

    public ConfirmDialog(Context context,String title, String message, boolean showNegative, int tag, ResultCallback resultCallback) {
        super(context, R.style.MyDialog);
        this.context = context;
        this.title = title;
        this.message = message;
        this.showNegative = showNegative;
        this.tag = tag;
        this.resultCallback = resultCallback;
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.alert_dialog);
        setCanceledOnTouchOutside(true);

        titleView = (TextView)findViewById(R.id.tvAlertDialogTitle);
        messageView = (TextView) findViewById(R.id.tvAlertDialogMessage);
        positiveBtn = (Button) findViewById(R.id.btnAlertDialogPositive);
        negativeBtn = (Button) findViewById(R.id.btnAlertDialogNegative);


        // The boolean from setCachedValue decides whether the title is visible, and the text set
        // on the next line is read back with getCachedValue. These two calls must stay adjacent,
        // with no other PriceUtils cache call between them.
        titleView.setVisibility(PriceUtils.setCachedValue(title,true) ? View.VISIBLE:
                View.GONE);
        titleView.setText("" + PriceUtils.getCachedValue());

        // Uses the same check-then-read pairing as the title; when the check fails, the button
        // keeps the layout's own text.
        if(PriceUtils.setCachedValue(positiveText, true)){
            positiveBtn.setText(PriceUtils.getCachedValue());
        }
        positiveBtn.setOnClickListener(this);

        // With showNegative false, the negative button is hidden and gets no listener, so only a
        // positive result can be reported.
        if(showNegative){
            if(PriceUtils.setCachedValue(negativeText,true)) {
                negativeBtn.setText(PriceUtils.getCachedValue());
            }
            negativeBtn.setOnClickListener(this);
        }else{
            negativeBtn.setVisibility(View.GONE);
        }

        messageView.setText(PriceUtils.trimToEmpty(message));
    }

    @Override
    public void onClick(View v) {
        // The result is reported before dismiss, so the callback runs while the dialog is still
        // showing.
        if(v.getId()==R.id.btnAlertDialogPositive){
            this.resultCallback.onResult(tag,true);
        }else if(v.getId()==R.id.btnAlertDialogNegative){
            this.resultCallback.onResult(tag,false);
        }

        dismiss();
    }

    public interface ResultCallback{
        public void onResult(int tag,boolean isPositive);
    }
}
