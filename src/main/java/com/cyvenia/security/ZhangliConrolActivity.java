/*
 * Lets the user set two threshold values for one zone and submits them together to the server.
 * startZlsetpage puts the zone number into the launching Intent, and onCreate reads it back before
 * the views are built. A tap on the submit button runs doZlChange. It checks the mSongchi value,
 * then the mLajin value, then sends both with the zone number in a single form POST. On a 10000
 * result code the screen closes.
 */
package com.cyvenia.security;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import com.cyvenia.data.ResponseData;
import com.cyvenia.nets.CyHttpInterface;
import com.cyvenia.utils.OkhttpUtils;
import com.squareup.okhttp.FormEncodingBuilder;

/**
 * 张力阈值设置
 */
public class ZhangliConrolActivity extends BaseActivity implements View.OnClickListener{

    /**
     * Intent extra key that links startZlsetpage, which writes it, to onCreate, which reads it.
     */
    public static final String PARAM_ZONENO = "PARAM_ZONENO";

    private EditText mLajin;    // 拉紧阈值
    private EditText mSongchi;  // 松弛阈值
    /**
     * Filled only from the launching Intent, so it is null when the extra was not supplied; it is
     * sent unchanged as the zoneNo form field.
     */
    private String mZoneNo;     // 防区号

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_zhangli_conrol);
        // Must be read before any submit can happen, because doZlChange posts this value.
        mZoneNo = getIntent().getStringExtra(PARAM_ZONENO);
        initView();
    }

    private void initView(){
        Toolbar mToolBar = (Toolbar) findViewById(R.id.toolbar);
        mToolBar.setTitle("张力阈值设置");
        setSupportActionBar(mToolBar);
        mToolBar.setTitleTextColor(ContextCompat.getColor(this, R.color.white));
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.back_white);

        mLajin = (EditText) findViewById(R.id.defense_ljedit);
        mSongchi = (EditText) findViewById(R.id.defense_scedit);

        findViewById(R.id.submit).setOnClickListener(this);
    }

    public static void startZlsetpage(Context context,String zoneNo) {
        Intent intent = new Intent(context,ZhangliConrolActivity.class);
        intent.putExtra(PARAM_ZONENO, zoneNo);
        // FLAG_ACTIVITY_NEW_TASK allows the caller to pass a non-Activity Context such as an
        // application context.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.submit:
                doZlChange();
                break;
        }
    }

    /**
     * Does nothing when there is no network. Otherwise it checks mSongchi before mLajin and stops
     * at the first empty or out-of-range field with a toast. Both values must lie between 10 and
     * 99 inclusive, so 9 and 100 are refused and 10 and 99 pass.
     */
    private void doZlChange() {

        if (isNetConneted()) {
            // @Param zoneNo zoneStrainVpt
            String url = "http://acloud.example:8088/service/editZoneStrainVpt.do";

            String lajin = mLajin.getText().toString().trim();
            String songchi = mSongchi.getText().toString().trim();

            if(TextUtils.isEmpty(songchi)){
                showToast("请设置松弛阈值");
            }else {
                int intSc = Integer.parseInt(songchi);
                if(intSc>99||intSc<10){
                    showToast("松弛阈值的范围区间在10~99，请重新设置");
                    mSongchi.requestFocus();
                }else {

                    if(TextUtils.isEmpty(lajin)){
                        showToast("请设置拉紧阈值");
                    }else {
                        int intLj = Integer.parseInt(lajin);
                        if(intLj>99||intLj<10){
                            showToast("拉紧阈值的范围区间在10~99，请重新设置");
                            mLajin.requestFocus();
                        }else {

                            FormEncodingBuilder formEncodingBuilder = new FormEncodingBuilder();
                            formEncodingBuilder.add("zoneNo", mZoneNo);
                            // Both thresholds go in one field, with mSongchi first and mLajin
                            // second. For example 20 and 80 are sent as "20,80".
                            formEncodingBuilder.add("zoneStrainVpt", songchi + "," + lajin);

                            // The progress dialog stays up until the callback calls dismissDialog,
                            // whatever the result code.
                            showDialog();
                            OkhttpUtils.postRequest(this, url,
                                    formEncodingBuilder, new CyHttpInterface() {
                                        @Override
                                        public void postResult(ResponseData result) {
                                            dismissDialog();
                                            // Only code 10000 closes the screen. Any other code
                                            // shows the server's desc text, or the generic error
                                            // string when desc is empty, and the user stays on the
                                            // page to retry.
                                            if (result.getCode() == 10000) {
                                                showToast("恭喜您设置张力阈值成功!");
                                                finish();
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
                    }

                }
            }
        }
    }

}
