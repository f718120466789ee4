/*
 * Contact screen with two actions. onClickPhone opens the service number through ACTION_VIEW on a
 * tel: URI. onClickQQ starts a Tencent WPA conversation with a preset greeting and shows a long
 * toast with the returned code when that code is non-zero.
 */
package com.bravelin.client.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import com.bravelin.client.HeaderActivity;
import com.bravelin.client.R;
import com.bravelin.client.view.CustomToast;
import com.tencent.tauth.Tencent;

public class CustomServiceActivity extends HeaderActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_custom_service);
        setHeaderTitle("联系客服");
        hideRightButton();
    }

    public void onClickPhone(View view) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("tel:4000000000"));
        startActivity(intent);
    }

    public void onClickQQ(View view) {
        Tencent tencent = Tencent.createInstance("YOUR_QQ_APP_ID", this);
        int errorCode = tencent.startWPAConversation(this, "4000000000",
                "你好，我正在示例商城看这个商品~\n");
        // Any non-zero return from startWPAConversation is treated as a failure and its code is
        // shown to the user.
        if (errorCode != 0) {
            CustomToast.createToast(getApplicationContext(),
                    "抱歉，联系客服出现了错误~. error:" + errorCode, Toast.LENGTH_LONG).show();
        }
    }
}
