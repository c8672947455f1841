// Stand-in for the WeChat SDK (libammsdk), a sign-in and share service that is not rebuilt here; no registry serves it.
// The handle that WXAPIFactory.createWXAPI returns; see WXAPIFactory for the intent extras handleIntent reads.
package com.tencent.mm.sdk.openapi;

import android.content.Intent;

import com.tencent.mm.sdk.modelbase.BaseReq;

public interface IWXAPI {
    /** Hands the response carried by the intent to handler.onResp; true if there was one. */
    boolean handleIntent(Intent intent, IWXAPIEventHandler handler);

    /** Accepts the request (kept as WXAPIFactory.getLastRequest()) and returns true. */
    boolean sendReq(BaseReq req);
}
