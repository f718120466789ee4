/*
 * Lets the user edit a short message for the driver, prefilled from the exitMessage extra, while a
 * counter shows the trimmed length out of MAX_LENGTH. OK broadcasts the trimmed text under the
 * extra "message" with action send_message_driver to this app's package only, then closes the
 * screen. The back button closes it without sending anything.
 */
package com.bravelin.client.activity;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.bravelin.client.R;

public class MessageToDriverActivity extends AppCompatActivity{
    private ImageButton backButton;
    private EditText messageEdit;
    private TextView countView;
    private Button okButton;
    private String exitMessage;
    /**
     * Used only in the counter text; nothing in this class limits input to this length.
     */
    private static int MAX_LENGTH=50;
    private String currentMessage;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_messageto_driver);
        exitMessage = getIntent().getStringExtra("exitMessage");
        messageEdit = (EditText) findViewById(R.id.et_message);
        countView = (TextView) findViewById(R.id.tv_message);
        okButton = (Button) findViewById(R.id.bt_message_ok);
        backButton = (ImageButton) findViewById(R.id.img_back_finish);
        // With no exitMessage, the counter is not set until the first edit.
        if (!TextUtils.isEmpty(exitMessage)){
            messageEdit.setText(exitMessage);
            currentMessage=messageEdit.getText().toString().trim();
            // Places the cursor after the prefilled text.
            messageEdit.setSelection(messageEdit.getText().length());
            countView.setText(currentMessage.length()+"/"+MAX_LENGTH);
        }
        // The button is enabled and styled as active whatever the content, so an empty message is
        // broadcast too.
        okButton.setClickable(true);
        okButton.setBackgroundResource(R.drawable.shape_messagetodriver_ok);
        okButton.setTextColor(Color.parseColor("#ff000000"));
        messageEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // The count uses the trimmed text, so "  hi  " shows 2/50.
                currentMessage =messageEdit.getText().toString().trim();
                countView.setText(currentMessage.length()+"/"+MAX_LENGTH);
            }
        });
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String message = messageEdit.getText().toString().trim();
                Intent intent = new Intent();
                intent.putExtra("message",message);
                intent.setAction("send_message_driver");
                intent.setPackage(getPackageName());
                // The text is broadcast rather than returned as an activity result, so only
                // receivers registered for this action get it.
                sendBroadcast(intent);
                MessageToDriverActivity.this.finish();
            }
        });
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MessageToDriverActivity.this.finish();
            }
        });

    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

}
