/*
 * Pairs an int code with the SDK's BaseResp response object; both are set once at construction and
 * returned as given.
 */
package com.cyvenia.eventbus;

import com.tencent.mm.sdk.modelbase.BaseResp;

public class WeChatCallbackEvent
{
    private int code;
    private BaseResp resp;

    public WeChatCallbackEvent (int code, BaseResp baseResp)
    {
        this.code = code;
        this.resp = baseResp;
    }

    public int getCode() {
        return code;
    }

    public BaseResp getResp() {
        return resp;
    }
}
