/*
 * Resets an account password in two steps: a verification code is requested for a phone number,
 * then the code and the new password are posted together. doSendYzm sends the request and, on a
 * 10000 reply, records the number in mPhoneNumber and starts a countdown that keeps the resend
 * button disabled. The countdown ticks on a Timer thread, but each tick is applied on the
 * activity's thread through mHandler. doSetPwd posts the reset, stores the returned token and user
 * id, posts login events on Gato's bus, and opens either GlaxyActivity or the lock-password setup
 * screen.
 */
package com.cyvenia.security;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.cyvenia.data.ResponseData;
import com.cyvenia.eventbus.LoginChangeEvent;
import com.cyvenia.eventbus.PhoneLoginSueccess;
import com.cyvenia.nets.CyHttpInterface;
import com.cyvenia.utils.OkhttpUtils;
import com.cyvenia.utils.Utility;
import com.squareup.okhttp.FormEncodingBuilder;

import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class ForgetPwdActivity extends BaseActivity implements View.OnClickListener{

    private static final String TAG = "ForgetPwdActivity";
    private static final boolean DEBUG = true;

    /**
     * Value of msg.what that marks a countdown tick; mHandler ignores any other message.
     */
    public static final int MSG_COUNT_DOWN = 10002;
    /**
     * Seconds left before a resend is allowed; initCountingValidate resets it to 60, and mHandler
     * changes it only on the thread that handles its messages.
     */
    private int mReverseCount = 60;
    private Timer mTimer;

    private EditText mPhone;
    private EditText mYzm;
    private EditText mPwd;
    private TextView mReSendBtn;
    /**
     * Number that the last accepted code was sent to. doSetPwd prefers it over the current field
     * text, so editing the phone field after sending does not change which number is reset.
     */
    private String mPhoneNumber;

    /**
     * Built during field initialisation, so it handles messages on the thread that creates the
     * activity, and the timer thread can update mReSendBtn only through it. Trace: the first tick
     * takes the count from 60 to 59 at once, then one tick follows each second. The 60th tick,
     * about 59 seconds after sending, reaches 0, cancels the timer and re-enables the button.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case MSG_COUNT_DOWN:
                    mReverseCount --;
                    if(mReverseCount <=0) {
                        mTimer.cancel();
                        mReverseCount = 0;
                        mReSendBtn.setText("重新发送");
                        mReSendBtn.setEnabled(true);
                    } else {
                        mReSendBtn.setText(mReverseCount+"秒后重发");
                    }
                    break;
            }
        }
    };

    /**
     * Cancels any timer left from an earlier send before scheduling a new one, so two timers do
     * not decrement the same counter at double speed.
     */
    private void initCountingValidate() {
        mReverseCount = 60;
        mReSendBtn.setEnabled(false);
        if(mTimer!=null) {
            mTimer.cancel();
            mTimer = null;
        }
        TimerTask task = new TimerTask() {
            public void run() {
                PowerManager.WakeLock wakeLock = null;
                try {
                    PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
                    // The partial wake lock is held only while one tick is posted and is released
                    // in finally, even when posting throws.
                    wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,TAG);
                    wakeLock.acquire();
                    Message msg = mHandler.obtainMessage(MSG_COUNT_DOWN);
                    mHandler.sendMessage(msg);
                } catch (Exception e) {
                    if(DEBUG) Log.e(TAG,e.toString());
                } finally{
                    if (wakeLock != null) {
                        wakeLock.release();
                    }
                }
            }
        };
        mTimer = new Timer();
        // A zero delay makes the first tick fire at once, so the button shows 59 right after a
        // successful send.
        mTimer.schedule(task, 0,1*1000);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forget_pwd);
        findViewById(R.id.back).setOnClickListener(this);
        mPhone = (EditText)findViewById(R.id.reg_phone);
        mYzm = (EditText)findViewById(R.id.reg_yzm);
        mReSendBtn = (TextView)findViewById(R.id.sendyzm);
        mPwd = (EditText)findViewById(R.id.pwd_input);
        mReSendBtn.setOnClickListener(this);
        findViewById(R.id.reg_next).setOnClickListener(this);
    }

    public static void startPwdForgetPage(Context context) {
        Intent intent = new Intent(context,ForgetPwdActivity.class);
        context.startActivity(intent);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back:
                finish();
                break;
            case R.id.sendyzm:
                // 发送手机验证码
                doSendYzm();
                break;
            case R.id.reg_next:
                doSetPwd();
                break;
        }
    }

    private void doSendYzm() {
        String phoneNum = mPhone.getText().toString();
        // The number is checked untrimmed; when the check fails only a toast is shown, and when
        // isNetConneted is false nothing happens here.
        if(!Utility.checkIsPhoneNumber(phoneNum)) {
            showToast("请输入正确的手机号码!");
        } else {
            if(isNetConneted()) {
                showDialog();
                String url = "http://api.example:8088/user/sendYzm.do";
                FormEncodingBuilder formEncodingBuilder = new FormEncodingBuilder();
                formEncodingBuilder.add("mobileNo", phoneNum);
                formEncodingBuilder.add("type", "1");
                OkhttpUtils.postRequest(this, url, formEncodingBuilder, new CyHttpInterface() {
                    @Override
                    public void postResult(ResponseData result) {
                        dismissDialog();
                        if(result.getCode() == 10000) {
                            showToast("发送验证码成功!");
                            // The countdown starts only after a 10000 reply, so a failed send
                            // leaves the button enabled for another try.
                            initCountingValidate();
                            mYzm.requestFocus();
                            mPhoneNumber = phoneNum;
                            // Posted on mHandler, so the keyboard is opened on the handler's
                            // thread 200 ms after focus moves to the code field.
                            mHandler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    Utility.showInputMethod(ForgetPwdActivity.this, mYzm);
                                }
                            }, 200);

                        } else {
                            if(TextUtils.isEmpty(result.getDesc())) {
                                showToast(getString(R.string.friendly_error_toast));
                            } else {
                                showToast(result.getDesc());
                            }
                        }
                    }
                });
            }
        }
    }

    private void doSetPwd() {
        String yzm = mYzm.getText().toString().trim();
        String pwd = mPwd.getText().toString().trim();
        // Only the code field is checked before posting.
        if (TextUtils.isEmpty(yzm)) {
            showToast("请输入验证码!");
        } else {
            Utility.hideInputMethod(this, mPwd);
            String url = "http://api.example:8088/user/forgeSetPwd.do";
            FormEncodingBuilder formEncodingBuilder = new FormEncodingBuilder();
            // Falls back to the field text when no code has been sent successfully in this
            // activity instance.
            if (TextUtils.isEmpty(mPhoneNumber)) {
                mPhoneNumber = mPhone.getText().toString();
            }
            formEncodingBuilder.add("mobileNo", mPhoneNumber);
            formEncodingBuilder.add("yzm", yzm);
            formEncodingBuilder.add("password",pwd);
            String xiaomiid = Utility.getSpData(ForgetPwdActivity.this,"XIAOMI_PUSH_REGID");
            formEncodingBuilder.add("xmAppId",xiaomiid);
            showDialog();
            OkhttpUtils.postRequest(this, url, formEncodingBuilder, new CyHttpInterface() {
                @Override
                public void postResult(ResponseData result) {
                    dismissDialog();
                    if(result.getCode() == 10000) {
                        try {
                            // The reply content must parse as a JSON object. optString gives an
                            // empty string for a missing token or userId, and that value is stored
                            // as is. A parse failure is only logged, so the user stays on this
                            // screen with no toast.
                            JSONObject jsonObject = new JSONObject(result.getContent());
                            String token = jsonObject.optString("token");
                            String userid = jsonObject.optString("userId");
                            Utility.setSpData(getApplicationContext(), "token", token);
                            Utility.setSpData(getApplicationContext(),"userId",userid);
                            if(DEBUG) Log.i(TAG, "token saved");
                            Gato.getBus().post(new LoginChangeEvent());
                            Gato.getBus().post(new PhoneLoginSueccess());
                            showToast("恭喜您修改密码成功!");
                            // finish only marks the activity to close, so the startActivity calls
                            // below still run from this context.
                            finish();

                            Intent jumpIntent = new Intent(ForgetPwdActivity.this,GlaxyActivity.class);
                            Utility.setSpData(getApplicationContext(),"USER_OPEN_ID",mPhoneNumber);

                            // A non-empty stored value under LOCK_PWD plus the phone number
                            // decides the route. When it is present, GlaxyActivity starts directly
                            // in a new task; when it is absent, the intent from
                            // LockPwdActivity.getSetupPwdIntent is started with jumpIntent passed
                            // in.
                            if(!TextUtils.isEmpty(Utility.getSpData(getApplicationContext(),"LOCK_PWD"+mPhoneNumber))) {
                                Intent intent = new Intent(ForgetPwdActivity.this,GlaxyActivity.class);
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                startActivity(intent);
                            } else {
                                startActivity(LockPwdActivity.getSetupPwdIntent(ForgetPwdActivity.this,jumpIntent));
                            }
                        } catch (JSONException e) {
                            if(DEBUG) Log.e(TAG,e.toString());
                        }

                    } else {
                        if(TextUtils.isEmpty(result.getDesc())) {
                            showToast(getString(R.string.friendly_error_toast));
                        } else {
                            showToast(result.getDesc());
                        }
                    }
                }
            });
        }
    }
}
