/*
 * Screen for changing the user's nickname: it opens with the current nickname from the launching
 * intent in an edit box. On submit it validates the trimmed text and posts it to the server. A
 * success broadcasts a NickNameSuccessEvent carrying the new name on the app bus and closes the
 * screen. View fields are bound by ButterKnife in onCreate and released in onDestroy.
 */
package com.cyvenia.security;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.Unbinder;

import com.cyvenia.data.ResponseData;
import com.cyvenia.eventbus.NickNameSuccessEvent;
import com.cyvenia.nets.CyHttpInterface;
import com.cyvenia.ui.GatoEditText;
import com.cyvenia.utils.OkhttpUtils;
import com.cyvenia.utils.Utility;
import com.squareup.okhttp.FormEncodingBuilder;

public class SetUserNameActivity extends BaseActivity implements View.OnClickListener {
    @BindView(R.id.user_name)
    GatoEditText username;
    @BindView(R.id.nick_clear)
    ImageView mNickClear;

    private String mNickName;
    private Unbinder unbinder;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_set_user_name);
        unbinder = ButterKnife.bind(this);
        // dealIntent must run before initView, because initView fills the edit box from mNickName.
        dealIntent(getIntent());
        initView();

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clears the bound view fields; the binder throws if unbind runs a second time.
        unbinder.unbind();
    }

    private void initView() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setTitleTextColor(ContextCompat.getColor(this,R.color.white));
        getSupportActionBar().setTitle("昵称设置");
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.back_white);
        findViewById(R.id.submit).setOnClickListener(this);
        username.bindClearView(mNickClear);
        username.setText(mNickName);
        // The guard skips cursor placement when no nickname was passed. Otherwise the cursor goes
        // to the end of the prefilled text, e.g. position 4 for "abcd".
        if(!TextUtils.isEmpty(mNickName)){
            username.setSelection(mNickName.length());
        }
    }

    private void dealIntent(Intent intent){
        if (null!=intent) {
            mNickName = intent.getStringExtra("nickname");
        }
    }
    /**
     * 开启SetUserNameActivity
     *
     * @param context 上下文
     * @param nickname 昵称
     */
    public static void startSetUserPage(Context context,String nickname) {
        Intent intent = new Intent(context, SetUserNameActivity.class);
        intent.putExtra("nickname",nickname);
        context.startActivity(intent);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.submit:
                doSetNickName();
                break;
            default:
                break;
        }
    }
    private void doSetNickName() {
        // With no connection the tap does nothing: no message and no request.
        if (isNetConneted()) {
            final String url = "http://api.example:8088/user/setNickName.do";
            final String nickname = username.getText().toString().trim();
            if(TextUtils.isEmpty(nickname)){
                showToast("请输入昵称!");
            }else if(Utility.getActualStringLength(nickname)>32){
                showToast(getString(R.string.name_limit));
                username.setError(getString(R.string.name_limit));
            }else {
                FormEncodingBuilder formEncodingBuilder = new FormEncodingBuilder();
                formEncodingBuilder.add("nickName", nickname);

                OkhttpUtils.postRequest(this, url, formEncodingBuilder, new CyHttpInterface() {
                    @Override
                    public void postResult(ResponseData result) {
                        if(result.getCode() == 10000){
                            showToast("恭喜您设置昵称成功!");
                            // nickname is the final local captured above, so subscribers receive
                            // exactly the trimmed value that was sent.
                            Gato.getBus().post(new NickNameSuccessEvent(nickname));
                            finish();
                        }else {
                            // On failure the screen stays open so the user can edit and resubmit.
                            showErrorToast(result.getDesc());
                        }
                    }
                });
            }
        }
    }



}
