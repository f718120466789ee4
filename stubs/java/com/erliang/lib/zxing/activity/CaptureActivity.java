// Stand-in for erliang's camera scanner screen (com.erliang.lib.zxing.activity.CaptureActivity),
// a local library no registry serves. The camera is a device this machine lacks, so the scanned
// code comes from a setting: the system property "scanner.code". When it is set and not empty the
// screen finishes at once with RESULT_OK and the code in the "result" String extra; otherwise it
// finishes with RESULT_CANCELED. It must be registered in the manifest.
package com.erliang.lib.zxing.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

public class CaptureActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String code = System.getProperty("scanner.code");
        if (!TextUtils.isEmpty(code)) {
            Log.i("CaptureActivity", "scanned " + code);
            Intent data = new Intent();
            data.putExtra("result", code);
            setResult(RESULT_OK, data);
        } else {
            Log.i("CaptureActivity", "no scanner.code set: cancelled");
            setResult(RESULT_CANCELED);
        }
        finish();
    }
}
