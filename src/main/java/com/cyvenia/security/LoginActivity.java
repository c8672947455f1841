/*
 * Phone-and-password login screen. onCreate binds views with ButterKnife, wires the back, next and
 * forget buttons, and shows each field's clear icon only while the field has text. doLogin
 * validates the input and posts a form through OkhttpUtils. When the response code is 10000 it
 * stores token, userId and the phone as USER_OPEN_ID, posts bus events, and opens LockPwdActivity:
 * in check mode if a pattern exists for that phone, otherwise in set mode, with GlaxyActivity as
 * the follow-up. The Unbinder from onCreate has to be released in onDestroy.
 */
package com.cyvenia.security;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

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
import com.squareup.otto.Subscribe;

import org.json.JSONObject;

/**
 * 登陆页面
 */
public class LoginActivity extends BaseActivity implements View.OnClickListener {
    private static final String TAG = "LoginActivity";
    private final static boolean DEBUG = true;
    @BindView(R.id.reg_phone)
    EditText mPhone;
    @BindView(R.id.login_pwd)
    EditText mPwd;
    @BindView(R.id.reg_clear)
    ImageView mRegClear;
    @BindView(R.id.yzm_clear)
    ImageView mPwdClear;
    /**
     * Created by ButterKnife.bind in onCreate and released in onDestroy.
     */
    Unbinder unbinder;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        // Binding has to happen before the watchers are added, because mPhone and mPwd are null
        // until then.
        unbinder = ButterKnife.bind(this);
        findViewById(R.id.back).setOnClickListener(this);
        findViewById(R.id.next).setOnClickListener(this);
        findViewById(R.id.forgetpwd).setOnClickListener(this);
        mPhone.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // onPhoneClear sets the text to empty, which passes through here and hides the
                // icon again.
                if (editable.length() > 0) {
                    mRegClear.setVisibility(View.VISIBLE);
                } else {
                    mRegClear.setVisibility(View.GONE);
                }
            }
        });
        mPwd.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                if (editable.length() > 0) {
                    mPwdClear.setVisibility(View.VISIBLE);
                } else {
                    mPwdClear.setVisibility(View.GONE);
                }
            }
        });
    }

    @OnClick(R.id.reg_clear)
    void onPhoneClear() {
        mPhone.setText("");
    }

    @OnClick(R.id.yzm_clear)
    void onPwdClear() {
        mPwd.setText("");
    }

    /**
     * Used by LockPwdActivity after it clears the token; it only starts this screen and does not
     * finish the caller.
     */
    public static void startLogin(Context context) {
        Intent intent = new Intent(context, LoginActivity.class);
        context.startActivity(intent);
    }


    /**
     * Checks run in order: empty phone, phone format, empty password, network. The first failure
     * shows its message and stops the method. When isNetConneted() returns false, this method
     * itself shows nothing.
     */
    private void doLogin() {
        final String phone = mPhone.getText().toString();
        if (!TextUtils.isEmpty(phone)) {
            if (Utility.checkIsPhoneNumber(phone)) {
                String pwd = mPwd.getText().toString();
                if (!TextUtils.isEmpty(pwd)) {
                    if (isNetConneted()) {
                        FormEncodingBuilder formEncodingBuilder = new FormEncodingBuilder();
                        formEncodingBuilder.add("mobileNo", phone);
                        formEncodingBuilder.add("password", pwd);
                        // The push registration id stored in preferences is sent along as xmAppId.
                        String xiaomiid = Utility.getSpData(this, "XIAOMI_PUSH_REGID");
                        formEncodingBuilder.add("xmAppId", xiaomiid);
                        Log.d(TAG,"xmAppId:"+xiaomiid);
                        String url = "http://api.login-service.example:8088/user/mobLogin.do";
                        // The dialog is dismissed as the first step of the callback, whatever the
                        // result.
                        showDialog();
                        OkhttpUtils.postRequest(LoginActivity.this, url, formEncodingBuilder, new CyHttpInterface() {
                            @Override
                            public void postResult(ResponseData result) {
                                dismissDialog();
                                // Any other code shows the server's desc, or the generic friendly
                                // error string when desc is empty.
                                if (result.getCode() == 10000) {
                                    showToast("恭喜您登录成功!");
                                    try {
                                        // optString yields an empty string for a missing key, so
                                        // missing fields are stored as empty values. Content that
                                        // is not valid JSON is logged, and the screen stays open.
                                        JSONObject jsonObject = new JSONObject(result.getContent());
                                        String token = jsonObject.optString("token");
                                        String userid = jsonObject.optString("userId");
                                        Utility.setSpData(getApplicationContext(), "token", token);
                                        Utility.setSpData(getApplicationContext(), "userId", userid);
                                        Log.i(TAG, "token saved");
                                        Gato.getBus().post(new LoginChangeEvent());
                                        // This activity also receives PhoneLoginSueccess through
                                        // onPhoneLoginSueccess, which calls finish.
                                        Gato.getBus().post(new PhoneLoginSueccess());
                                        Intent jumpIntent = new Intent(LoginActivity.this,GlaxyActivity.class);
                                        // This must be written before LockPwdActivity starts,
                                        // because that activity builds its preference key from
                                        // USER_OPEN_ID.
                                        Utility.setSpData(getApplicationContext(),"USER_OPEN_ID",phone);
                                        // Same "LOCK_PWD" plus phone key that LockPwdActivity
                                        // uses, so a stored pattern leads to check mode and an
                                        // empty one to set mode.
                                        if (!TextUtils.isEmpty(Utility.getSpData(getApplicationContext(),"LOCK_PWD"+phone)))
                                        startActivity(LockPwdActivity.getCheckPwdIntent(LoginActivity.this,jumpIntent));
                                        else
                                            startActivity(LockPwdActivity.getSetupPwdIntent(LoginActivity.this,jumpIntent));

                                        finish();
                                    } catch (Exception e) {
                                        Log.e(TAG, e.toString());
                                    }
                                } else {
                                    if (TextUtils.isEmpty(result.getDesc())) {
                                        showToast(getString(R.string.friendly_error_toast));
                                    } else {
                                        showToast(result.getDesc());
                                    }
                                }
                            }
                        });
                    }
                } else {
                    showToast("请输入密码!");
                }
            } else {
                showToast("请输入正确的手机号!");
                mPhone.setError("请输入正确的手机号!");
            }
        } else {
            showToast("请输入手机号!");
            mPhone.setError("请输入手机号!");
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back:
                finish();
                break;
            case R.id.next:
                doLogin();
                break;
            case R.id.forgetpwd:
                ForgetPwdActivity.startPwdForgetPage(this);
                break;
        }
    }

    @Subscribe
    public void onPhoneLoginSueccess(PhoneLoginSueccess event) {
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clears the ButterKnife fields and click listeners; calling it twice throws.
        unbinder.unbind();
    }
}
