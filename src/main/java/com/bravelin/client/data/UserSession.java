/*
 * Builds the head element for an XML request from the stored user and the app version; its result
 * fits the head argument of HttpRequest.post.
 */
package com.bravelin.client.data;

import android.content.Context;

import com.bravelin.client.beans.UserInfo;
import com.bravelin.client.db.AppUtils;

/**
 * The logged-in user as the XML (*.do) API sees it.
 */
public class UserSession {

    /**
     * The head element of an XML request: the method called, the client and its version, and the
     * user's id and token (empty when nobody is logged in).
     */
    public static String getRequestHead(Context context, String method) {
        // A null user, or a user without an id or token, gives empty userid and token elements, so
        // the same head works before login.
        UserInfo user = AppUtils.getUserInfo(context);
        String userid = user == null || user.getUserid() == null ? "" : user.getUserid();
        String token = user == null || user.getToken() == null ? "" : user.getToken();
        // The element order is fixed: method, client, version, userid, token. Values are appended
        // exactly as they are.
        return new StringBuilder()
                .append("<head>")
                .append("<method>").append(method).append("</method>")
                .append("<client>android</client>")
                .append("<version>").append(AppUtils.getAppVersionName(context)).append("</version>")
                .append("<userid>").append(userid).append("</userid>")
                .append("<token>").append(token).append("</token>")
                .append("</head>")
                .toString();
    }
}
