/*
 * Reads the result element of an XML reply with a pull parser into a status code and a message;
 * the status code "100" marks success.
 */
package com.bravelin.client.entity;

import com.bravelin.client.util2.XmlParserUtils;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * The result element of an XML reply: a status code ("100" is success) and a message.
 */
public class ResultEntity {

    private String statuscode;
    private String msg;

    /**
     * Must start on the result START_TAG and ends on its END_TAG. Children other than statuscode
     * and msg are skipped.
     */
    public static ResultEntity readResult(XmlPullParser parser) throws IOException, XmlPullParserException {
        // require throws unless the parser stands on a result start tag, so the caller must move
        // it there first.
        parser.require(XmlPullParser.START_TAG, null, "result");
        ResultEntity result = new ResultEntity();
        // Because readText or skipElement consumes each child element whole, the first END_TAG
        // this loop meets is the closing tag of result itself.
        while (parser.next() != XmlPullParser.END_TAG) {
            // Text and whitespace between the children are passed over.
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String name = parser.getName();
            if (name.equals("statuscode")) {
                result.setStatuscode(XmlParserUtils.readText(parser));
            } else if (name.equals("msg")) {
                result.setMsg(XmlParserUtils.readText(parser));
            } else {
                // Unknown children are skipped completely, so extra fields in a reply do not break
                // parsing.
                XmlParserUtils.skipElement(parser);
            }
        }
        // A missing statuscode or msg leaves that field null.
        return result;
    }

    public String getStatuscode() {
        return statuscode;
    }

    public void setStatuscode(String statuscode) {
        this.statuscode = statuscode;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }
}
