// Stand-in for the WeChat SDK (libammsdk), a sign-in and share service that is not rebuilt here; no registry serves it.
package com.tencent.mm.sdk.modelmsg;

import com.tencent.mm.sdk.modelbase.BaseResp;

public final class SendAuth {
    private SendAuth() {
    }

    /** The sign-in (authorization) result. */
    public static class Resp extends BaseResp {
    }
}
