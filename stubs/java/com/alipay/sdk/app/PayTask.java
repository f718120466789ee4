// Stand-in for the Alipay SDK's PayTask (com.alipay.sdk.app.PayTask), which no registry serves.
// Nothing is paid here: pay answers "unpaid" in the SDK's result format,
//   resultStatus={6001};memo={...};result={}
// (6001 = the user left the payment). Only a test's own call to setTestResult may set another
// answer (e.g. resultStatus={9000} for paid); setTestResult(null) restores the unpaid answer.
package com.alipay.sdk.app;

import android.app.Activity;
import android.util.Log;

public class PayTask {
    public static final String UNPAID =
            "resultStatus={6001};memo={Alipay is not available on this device};result={}";
    private static volatile String testResult;

    /**
     * The activity is ignored; the SDK uses it to show its payment screens.
     */
    public PayTask(Activity activity) {
    }

    /** For tests only: the raw answer the next pay calls give; null for the unpaid answer. */
    public static void setTestResult(String rawResult) {
        testResult = rawResult;
    }

    /** Blocks like the SDK does; run it off the main thread. */
    public String pay(String orderInfo) {
        // orderInfo is never checked or sent, unlike the SDK.
        String answer = testResult != null ? testResult : UNPAID;
        Log.i("PayTask", "pay " + orderInfo + " -> " + answer);
        return answer;
    }
}
