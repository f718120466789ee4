// Stand-in for the Sina Weibo SDK 3.x (com.sina.weibo.sdk.api.share.BaseResponse), which no
// registry serves: the answer the Weibo client sends back after a share.
package com.sina.weibo.sdk.api.share;

public class BaseResponse {
    public int errCode;
    public String errMsg;
    public String transaction;
}
