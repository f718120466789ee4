// Stand-in for UMeng push's UmengRegistrar, which no registry serves. No push service exists here,
// so the device is never registered and the registration id is "" (what the SDK gives before
// registration completes).
package com.umeng.message;

import android.content.Context;

public class UmengRegistrar {
    /**
     * The context argument is ignored here; the SDK's own method uses it to read the device token
     * saved at registration.
     */
    public static String getRegistrationId(Context context) {
        return "";
    }
}
