// Stand-in for the WeChat SDK (libammsdk), a sign-in and share service that is not rebuilt here; no registry serves it.
package com.tencent.mm.sdk.modelmsg;

public class WXTextObject implements WXMediaMessage.IMediaObject {
    public String text;

    @Override
    public String toString() {
        return "WXTextObject{text=" + text + "}";
    }
}
