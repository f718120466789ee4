/*
 * Lets the user edit a short comment message and hands it back to the caller. onCreate reads the
 * starting text from the commentMsg extra, puts the cursor at its end and keeps a counter of the
 * form length/50, based on the trimmed text, updated after every edit. The OK button returns the
 * trimmed text under result with RESULT_OK. The back button finishes without setting a result.
 */
package com.bravelin.client.activity;

import android.content.Intent;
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

public class CommentsMessage extends AppCompatActivity implements View.OnClickListener {
    private EditText  input;
    private ImageButton backButton;
    private Button okButton;
    private TextView counter;
    private  String initialMessage;
    private  String text;
    /**
     * Only used in the counter text. Nothing in this class limits the input to this length.
     */
    private static int maxLength = 50;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_comment_message);
        Intent intent = getIntent();
        initialMessage = intent.getStringExtra("commentMsg");
        this.input = (EditText) this.findViewById(R.id.et_comment_message);
        this.counter = (TextView)this.findViewById(R.id.tv_messages);
        this.backButton = (ImageButton)this.findViewById(R.id.img_back_finish_btn);
        this.okButton = (Button) this.findViewById(R.id.bt_comments_message_ok);
        // With no starting message the counter is not set here. It keeps whatever the layout shows
        // until the first edit.
        if (!TextUtils.isEmpty(initialMessage)) {
            input.setText(initialMessage);
            // Counts the trimmed text, so "  hi " shows 2/50.
            this.text =this.input.getText().toString().trim();
            // Places the cursor after the last character of the restored text.
            input.setSelection(input.getText().length());
            this.counter.setText(this.text.length()+"/"+maxLength);
        }
        this.backButton.setOnClickListener(this);
        this.okButton.setOnClickListener(this);
        this.input.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Recomputed after each change, so leading and trailing spaces never count.
                text = input.getText().toString().trim();
                counter.setText(text.length()+"/"+maxLength);
            }
        });
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()){
            case R.id.img_back_finish_btn:
                finish();
                break;
            case R.id.bt_comments_message_ok:
                // The trimmed text may be empty. It is still returned with RESULT_OK.
                String result = input.getText().toString().trim();
                Intent intent = new Intent();
                Bundle bundle = new Bundle();
                bundle.putString("result",result);
                intent.putExtras(bundle);
                setResult(RESULT_OK, intent);
                finish();
                break;
        }
    }

}
