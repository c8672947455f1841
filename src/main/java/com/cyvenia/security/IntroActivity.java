/*
 * Entry screen for a signed-out user. Its two buttons open the login screen and the phone
 * registration screen, and a PhoneLoginSueccess event on the bus closes it. startIntroActivity
 * launches it as the only activity in a fresh task.
 */
package com.cyvenia.security;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.cyvenia.eventbus.PhoneLoginSueccess;
import com.squareup.otto.Subscribe;

/**
 * 未登录时的首页: 登录 or 注册
 */
public class IntroActivity extends BaseActivity implements View.OnClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_intro);
        findViewById(R.id.intro_login).setOnClickListener(this);
        findViewById(R.id.intro_reg).setOnClickListener(this);
    }

    public static void startIntroActivity(Context context) {
        Intent intent = new Intent(context, IntroActivity.class);
        // CLEAR_TASK together with NEW_TASK removes every other activity in the task, so pressing
        // back from this screen leaves the app.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        context.startActivity(intent);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.intro_login:
                LoginActivity.startLogin(this);
                break;
            case R.id.intro_reg:
                PhoneRegActivity.startRegPage(this);
                break;
        }
    }

    /**
     * This arrives because BaseActivity registers the activity with the bus; finishing here takes
     * the intro screen off the back stack after a login.
     */
    @Subscribe
    public void onPhoneLoginSueccess(PhoneLoginSueccess event) {
        finish();
    }
}
