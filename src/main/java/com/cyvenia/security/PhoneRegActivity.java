/*
 * Registers a user by phone number in two steps: doSendYzm asks the server to send a code to the
 * typed number, and doReg posts that number, the code and a password to create the account. A sent
 * code starts a 60-second countdown. During it a Timer thread posts one message per second to
 * mHandler, which runs on the main thread and is the only code that changes the resend button.
 * Both requests report through CyHttpInterface callbacks. A successful registration stores the
 * returned token and user id in shared data, posts login events on the Gato bus and moves on to
 * lock-password setup or GlaxyActivity.
 */
package com.cyvenia.security;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.Unbinder;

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

public class PhoneRegActivity extends BaseActivity implements View.OnClickListener {

    private final static String TAG = "PhoneRegActivity";

    private Unbinder unbinder;

    @BindView(R.id.yzm_clear)
    ImageView mYzmClear;

    @BindView(R.id.phone_clear)
    ImageView mPhoneClear;

    @BindView(R.id.pwd_clear)
    ImageView mPwdClear;

    @BindView(R.id.reg_phone)
    EditText mPhone;

    @BindView(R.id.reg_yzm)
    EditText mYzm;

    @BindView(R.id.pwd_input)
    EditText mPwd;

    @BindView(R.id.sendyzm)
    TextView mReSendBtn;

    /**
     * Drives the resend countdown. It is replaced on every successful send, cancelled when the
     * count reaches zero, and cancelled in onDestroy.
     */
    private Timer mTimer;
    /**
     * Seconds left before the resend button is enabled again. Only the main-thread handler
     * decrements it; the Timer thread just posts messages.
     */
    private int mReverseCount = 60;

    /**
     * Number the last code was sent to, captured at send time. Editing the phone field afterwards
     * therefore doesn't change the number doReg registers.
     */
    private String mPhoneNumber;

    /**
     * Any running timer is cancelled before a new one starts, so a second send can't leave two
     * timers ticking and counting down twice as fast. The task is scheduled with no delay, so the
     * first tick arrives at once: the count drops from 60 to 59 and the button reads "59秒后重发"
     * straight away.
     */
    private void initCountingValidate() {
        mReverseCount = 60;
        mReSendBtn.setEnabled(false);
        if (mTimer != null) {
            mTimer.cancel();
            mTimer = null;
        }

        TimerTask task = new TimerTask() {

            @Override
            public void run() {

                // A partial wake lock is held only while one message is handed to the handler. It
                // is released in finally even if the send throws.
                PowerManager.WakeLock wakeLock = null;

                try {
                    PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);
                    wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, TAG);
                    wakeLock.acquire();
                    Message msg = mHandler.obtainMessage(MSG_COUNT_DOWN);
                    mHandler.sendMessage(msg);

                } catch (Exception e) {
                    Log.e(TAG, e.toString());

                } finally {
                    if (wakeLock != null) {
                        wakeLock.release();
                    }
                }
            }
        };

        mTimer = new Timer();
        mTimer.schedule(task, 0, 1000);
    }

    public final static int MSG_COUNT_DOWN = 10002;

    /**
     * Created as a field while the activity is constructed on the main thread, so it binds to the
     * main looper and handleMessage may safely change views.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            switch (msg.what) {

                case MSG_COUNT_DOWN:
                    mReverseCount--;
                    // After 59 more ticks the count reaches 0. The timer is then stopped, the
                    // count is held at 0 and the button is re-enabled with its resend text.
                    if (mReverseCount <= 0) {
                        mTimer.cancel();
                        mReverseCount = 0;
                        mReSendBtn.setText("重新发送");
                        mReSendBtn.setEnabled(true);

                    } else {
                        mReSendBtn.setText(mReverseCount + "秒后重发");
                    }
                    break;
                default:
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_phone_reg);
        // Binding must follow setContentView so the views exist; the listeners added below use the
        // bound fields.
        unbinder = ButterKnife.bind(this);

        findViewById(R.id.back).setOnClickListener(this);
        mReSendBtn.setOnClickListener(this);
        mPhone.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        findViewById(R.id.reg_next).setOnClickListener(this);

        mPhone.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            // Each clear icon is visible only while its field has text. The @OnClick handlers
            // below empty the field, which then hides the icon again through this watcher.
            @Override
            public void afterTextChanged(Editable s) {
                if (s.length() > 0) {
                    mPhoneClear.setVisibility(View.VISIBLE);
                } else {
                    mPhoneClear.setVisibility(View.GONE);
                }
            }
        });

        mYzm.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                if (s.length() > 0) {
                    mYzmClear.setVisibility(View.VISIBLE);
                } else {
                    mYzmClear.setVisibility(View.GONE);
                }
            }
        });

        mPwd.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                if (s.length() > 0) {
                    mPwdClear.setVisibility(View.VISIBLE);
                } else {
                    mPwdClear.setVisibility(View.GONE);
                }
            }
        });
    }

    @OnClick(R.id.phone_clear)
    void onPhoneClear() {
        mPhone.setText("");
    }

    @OnClick(R.id.yzm_clear)
    void onYzmClear() {
        mYzm.setText("");
    }

    @OnClick(R.id.pwd_clear)
    void onPwdClear() {
        mPwd.setText("");
    }

    /**
     * The timer is stopped and queued countdown messages are dropped before unbinding, so no late
     * tick reaches handleMessage and writes to mReSendBtn after its binding is cleared.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mTimer != null) {
            mTimer.cancel();
        }
        mHandler.removeMessages(MSG_COUNT_DOWN);
        unbinder.unbind();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back:
                finish();
                break;
            case R.id.sendyzm:
                doSendYzm();
                break;
            case R.id.reg_next:
                doReg();
                break;
        }
    }

    /**
     * The number is checked with Utility.checkIsPhoneNumber before anything else. When
     * isNetConneted returns false, no request is sent and the progress dialog is never shown.
     */
    private void doSendYzm() {
        final String phoneNum = mPhone.getText().toString();

        if (!Utility.checkIsPhoneNumber(phoneNum)) {
            showToast("请输入正确的手机号码!");
        } else {

            if (isNetConneted()) {
                showDialog();
                String url = "http://acloud.vendor.example:8088/user/sendYzm.do";

                FormEncodingBuilder formEncodingBuilder = new FormEncodingBuilder();
                formEncodingBuilder.add("mobileNo", phoneNum);
                formEncodingBuilder.add("type", "0");
                OkhttpUtils.postRequest(this, url, formEncodingBuilder, new CyHttpInterface() {
                    @Override
                    public void postResult(ResponseData result) {
                        dismissDialog();
                        // Code 10000 counts as success. Any other code shows the server's desc, or
                        // the generic friendly_error_toast string when desc is empty.
                        if (result.getCode() == 10000) {
                            showToast("发送验证码成功!");
                            initCountingValidate();
                            mYzm.requestFocus();
                            mPhoneNumber = phoneNum;
                            // Opening the keyboard is posted on mHandler 200 ms after the code
                            // field takes focus, so it runs after this callback returns rather
                            // than inside it.
                            mHandler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    Utility.showInputMethod(PhoneRegActivity.this, mYzm);
                                }
                            }, 200);

                        } else if (TextUtils.isEmpty(result.getDesc())) {
                            showToast(getString(R.string.friendly_error_toast));

                        } else {
                            showToast(result.getDesc());
                        }
                    }
                });
            }
        }
    }

    /**
     * Only the code is required here; the password is sent trimmed even if it is empty. The phone
     * number falls back to the field's current text when no code was sent in this session.
     */
    private void doReg() {
        String yzm = mYzm.getText().toString().trim();
        String pwd = mPwd.getText().toString().trim();

        if (TextUtils.isEmpty(yzm)) {
            showToast("请输入验证码!");

        } else {
            Utility.hideInputMethod(this, mPwd);
            String url = "http://acloud.vendor.example:8088/user/mobRegister.do";
            FormEncodingBuilder formEncodingBuilder = new FormEncodingBuilder();
            if (TextUtils.isEmpty(mPhoneNumber)) {
                mPhoneNumber = mPhone.getText().toString();
            }
            formEncodingBuilder.add("mobileNo", mPhoneNumber);
            formEncodingBuilder.add("yzm", yzm);
            formEncodingBuilder.add("password", pwd);
            // xmAppId carries the id kept in shared data under XIAOMI_PUSH_REGID, sent with the
            // registration form.
            String xiaomiid = Utility.getSpData(this, "XIAOMI_PUSH_REGID");
            formEncodingBuilder.add("xmAppId", xiaomiid);
            showDialog();
            OkhttpUtils.postRequest(this, url, formEncodingBuilder, new CyHttpInterface() {
                @Override
                public void postResult(ResponseData result) {
                    dismissDialog();
                    try {
                        // On success the content is parsed as JSON, and its token and userId are
                        // stored in shared data before the login events are posted.
                        if (result != null && result.getCode() == 10000) {
                            JSONObject jsonObject = new JSONObject(result.getContent());
                            String token = jsonObject.optString("token");
                            String userid = jsonObject.optString("userId");
                            Utility.setSpData(getApplicationContext(), "token", token);
                            Utility.setSpData(getApplicationContext(), "userId", userid);
                            Log.i(TAG, "token received");

                            Gato.getBus().post(new LoginChangeEvent());
                            Gato.getBus().post(new PhoneLoginSueccess());
                            showToast("恭喜您注册成功!");

                            Intent jumpIntent = new Intent(PhoneRegActivity.this, GlaxyActivity.class);
                            // USER_OPEN_ID is set to the registered number, and the lock-password
                            // key is "LOCK_PWD" followed by that number. If a lock password is
                            // already stored, the app goes straight to GlaxyActivity in a new
                            // task. Otherwise LockPwdActivity opens with jumpIntent as the screen
                            // to reach after setup.
                            Utility.setSpData(getApplicationContext(), "USER_OPEN_ID", mPhoneNumber);
                            if (!TextUtils.isEmpty(Utility.getSpData(getApplicationContext(), "LOCK_PWD" + mPhoneNumber))) {
                                Intent intent = new Intent(PhoneRegActivity.this, GlaxyActivity.class);
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                startActivity(intent);
                            } else {
                                startActivity(LockPwdActivity.getSetupPwdIntent(PhoneRegActivity.this, jumpIntent));
                            }
                            // Registration closes in both cases, so Back doesn't return to this
                            // form.
                            finish();
                        } else if (TextUtils.isEmpty(result.getDesc())) {
                            showToast(getString(R.string.friendly_error_toast));

                        } else {
                            showToast(result.getDesc());
                        }
                    } catch (JSONException e) {
                        Log.e(TAG, e.toString());

                    } catch (Exception e) {
                        Log.e(TAG, e.toString());
                    }
                }
            });
        }
    }

    /**
     * Starts the page from any Context, with no extras.
     */
    public static void startRegPage(Context context) {
        Intent intent = new Intent(context, PhoneRegActivity.class);
        context.startActivity(intent);
    }
}
