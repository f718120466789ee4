/*
 * Sends XML API calls through one shared AsyncHttpClient. post wraps the head and the body into a
 * request document, POSTs it as text/xml in UTF-8, and passes the reply text to the given handler.
 */
package com.bravelin.client.http;

import com.bravelin.client.api.HttpHelper;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.TextHttpResponseHandler;

import cz.msebera.android.httpclient.entity.StringEntity;

/**
 * Client of the XML (*.do) API: the request is a request element holding the head and the body,
 * POSTed as text/xml to the server; the reply's XML text goes to the handler.
 */
public class HttpRequest {

    /**
     * Shared by every call, so the 15-second timeout set in the static block applies to all
     * requests.
     */
    private static final AsyncHttpClient client = new AsyncHttpClient();

    static {
        client.setTimeout(15000);
    }

    /**
     * url is relative to the server's base url; head is a complete head element and bodyXml the
     * children of the body element.
     */
    public static void post(String url, String head, String bodyXml, TextHttpResponseHandler handler) {
        // The XML declaration and the StringEntity charset both say UTF-8, so the bytes sent match
        // what the document declares.
        String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><request>" + head
                + "<body>" + bodyXml + "</body></request>";
        // The context argument is null, so these requests are not grouped under a Context that
        // cancelRequests could cancel.
        client.post(null, HttpHelper.getBaseServerUrl() + url, new StringEntity(xml, "UTF-8"),
                "text/xml; charset=UTF-8", handler);
    }
}
