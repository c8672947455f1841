// Stand-in for the WeChat SDK (libammsdk), a sign-in and share service that is not rebuilt here; no registry serves it.
package com.tencent.mm.sdk.modelmsg;

import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;

public final class SendMessageToWX {
    private SendMessageToWX() {
    }

    /** A share request. */
    public static class Req extends BaseReq {
        /** Share to a single chat. */
        public static final int WXSceneSession = 0;

        public WXMediaMessage message;
        public int scene;
        public String transaction;

        @Override
        public String toString() {
            return "SendMessageToWX.Req{transaction=" + transaction + ", scene=" + scene + ", message=" + message + "}";
        }
    }

    /** The share result. */
    public static class Resp extends BaseResp {
    }
}
