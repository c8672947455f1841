// Stand-in for the WeChat SDK (libammsdk), a sign-in and share service that is not rebuilt here; no registry serves it.
//
// No WeChat app is involved. sendReq(req) accepts every request and keeps the latest one (from any handle) for
// getLastRequest(). handleIntent(intent, handler) reads a response from the intent's extras:
//   "_wxapi_command_type"      int: 1 = sign-in result (SendAuth.Resp), 2 = share result (SendMessageToWX.Resp)
//   "_wxapi_baseresp_errcode"  int: BaseResp.errCode (0 = OK, -2 = cancelled, -4 = denied; default 0)
// With any other command type, or no intent, nothing is handed on and handleIntent returns false.
package com.tencent.mm.sdk.openapi;

import android.content.Context;
import android.content.Intent;

import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;

public final class WXAPIFactory {
    public static final String EXTRA_COMMAND_TYPE = "_wxapi_command_type";
    public static final String EXTRA_ERRCODE = "_wxapi_baseresp_errcode";
    public static final int COMMAND_SENDAUTH = 1;
    public static final int COMMAND_SENDMESSAGE_TO_WX = 2;

    private static volatile BaseReq lastRequest;

    private WXAPIFactory() {
    }

    public static IWXAPI createWXAPI(Context context, String appId, boolean checkSignature) {
        return new Api();
    }

    /** The request most recently accepted by sendReq on any handle, or null. */
    public static BaseReq getLastRequest() {
        return lastRequest;
    }

    public static void clearLastRequest() {
        lastRequest = null;
    }

    private static final class Api implements IWXAPI {
        @Override
        public boolean handleIntent(Intent intent, IWXAPIEventHandler handler) {
            if (intent == null || handler == null) {
                return false;
            }
            BaseResp resp;
            switch (intent.getIntExtra(EXTRA_COMMAND_TYPE, 0)) {
                case COMMAND_SENDAUTH:
                    resp = new SendAuth.Resp();
                    break;
                case COMMAND_SENDMESSAGE_TO_WX:
                    resp = new SendMessageToWX.Resp();
                    break;
                default:
                    return false;
            }
            resp.errCode = intent.getIntExtra(EXTRA_ERRCODE, 0);
            handler.onResp(resp);
            return true;
        }

        @Override
        public boolean sendReq(BaseReq req) {
            lastRequest = req;
            return true;
        }
    }
}
