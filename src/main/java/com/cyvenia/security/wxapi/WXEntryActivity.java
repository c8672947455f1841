package com.cyvenia.security.wxapi;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.cyvenia.data.WeChatUserData;
import com.cyvenia.eventbus.LoginSuccessEvent;
import com.cyvenia.eventbus.WeChatCallbackEvent;
import com.cyvenia.security.BaseActivity;
import com.cyvenia.security.Gato;
import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

/**
 * Receives WeChat SDK callbacks: each intent that starts or re-enters this activity is handed to
 * the SDK, which calls back onReq or onResp on this instance.
 */
public class WXEntryActivity extends BaseActivity implements IWXAPIEventHandler {
    private static final String TAG = "WXEntryActivity";
    private static final int TIMELINE_SUPPORTED_VERSION = 0x21020001;
    private IWXAPI api;
    private static final boolean DEBUG = true;
    private static final int RESP_CODE_ERROR = -1;
    private static final int RESP_CODE_SUCCESS = 0;

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // The api field must be set here before handleIntent runs, and onNewIntent reuses it for
        // later intents.
        api = WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID", false);
        api.handleIntent(this.getIntent(), this);
        Log.i(TAG, "create wx callback activity");
    }

    @Override
    public void supportFinishAfterTransition() {
        super.supportFinishAfterTransition();

    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent keeps getIntent returning the newest intent, since a running instance gets
        // later callbacks here rather than in onCreate.
        setIntent(intent);
        api.handleIntent(intent, this);
    }

    @Override
    // 微信发送的请求将回调到 onReq() 方法
    public void onReq(BaseReq baseReq) {
        // Requests are only logged; nothing else handles them.
        if (DEBUG) {
            Log.i(TAG, baseReq.toString());
        }
    }

    @Override
    public void onResp(final BaseResp resp) {
        if (DEBUG) {

            Log.i(TAG, resp.toString());
        }

        // Only authorization responses are forwarded and close the activity; other response types
        // are just logged. The errCode travels with the full response so subscribers can branch
        // without casting.
        if (resp instanceof SendAuth.Resp) {
            Gato.getBus().post(new WeChatCallbackEvent(resp.errCode, resp));
            finish();
        }
    }

    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Message what values follow RESP_CODE_ERROR (-1) and RESP_CODE_SUCCESS (0); any other
            // value is ignored.
            switch (msg.what) {
                case RESP_CODE_ERROR:
                    dismissDialog();
                    showToast("\u51fa\u9519\u5566\uff0c\u8bf7\u7a0d\u540e\u518d\u8bd5.");
                    break;
                case RESP_CODE_SUCCESS://用户同意
                    // A success message whose obj is null or not WeChatUserData posts nothing and
                    // leaves the activity open.
                    if (msg.obj instanceof WeChatUserData) {
                        WeChatUserData weChatUserData = (WeChatUserData) msg.obj;
                        Gato.getBus().post(new LoginSuccessEvent(weChatUserData));
                        finish();
                    }

                    break;

            }
        }
    };

}
