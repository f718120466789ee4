// Stand-in for the Sina Weibo SDK 3.x (com.sina.weibo.sdk.utils.Utility), which no registry
// serves.
package com.sina.weibo.sdk.utils;

import java.util.UUID;

public class Utility {
    /** A random id for a share object. */
    public static String generateGUID() {
        return UUID.randomUUID().toString().replace("-", "");
    }
}
