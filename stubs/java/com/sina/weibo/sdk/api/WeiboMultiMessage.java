// Stand-in for the Sina Weibo SDK 3.x (com.sina.weibo.sdk.api.WeiboMultiMessage), which no
// registry serves.
package com.sina.weibo.sdk.api;

public class WeiboMultiMessage {
    public TextObject textObject;
    public BaseMediaObject mediaObject;
}
