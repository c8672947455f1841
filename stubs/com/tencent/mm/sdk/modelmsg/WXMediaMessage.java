// Stand-in for the WeChat SDK (libammsdk), a sign-in and share service that is not rebuilt here; no registry serves it.
package com.tencent.mm.sdk.modelmsg;

public class WXMediaMessage {
    public IMediaObject mediaObject;
    public String description;

    /** The content of a message, e.g. WXTextObject. */
    public interface IMediaObject {
    }

    @Override
    public String toString() {
        return "WXMediaMessage{description=" + description + ", mediaObject=" + mediaObject + "}";
    }
}
