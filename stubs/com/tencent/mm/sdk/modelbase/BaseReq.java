// Stand-in for the WeChat SDK (libammsdk), a sign-in and share service that is not rebuilt here; no registry serves it.
package com.tencent.mm.sdk.modelbase;

public abstract class BaseReq {
    @Override
    public String toString() {
        return name();
    }

    /** The class name without its package, e.g. SendMessageToWX$Req. */
    private String name() {
        String n = getClass().getName();
        return n.substring(n.lastIndexOf('.') + 1);
    }
}
