/*
 * Collects feedback text and an optional contact from two input fields and posts them as a form to
 * a remote service when the submit button is tapped. onCreate sets up the toolbar and views
 * through initView, onClick sends the submit tap to doFeedBack, and the asynchronous reply either
 * closes the screen or shows a message.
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

public class FeedBackActivity extends BaseActivity implements View.OnClickListener {

    private EditText mContent;
    private EditText mContact;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_feed_back);
        initView();
    }

    private void initView() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // Set toolbar text and color
        toolbar.setTitleTextColor(ContextCompat.getColor(this,R.color.white));
        getSupportActionBar().setTitle(getString(R.string.settings_feedback));
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.back_white);
        findViewById(R.id.submit).setOnClickListener(this);
        mContent  = (EditText)findViewById(R.id.feedback_content);
        mContact = (EditText)findViewById(R.id.feedback_contractor);
    }

    /**
     * Adds FLAG_ACTIVITY_NEW_TASK so the screen can be opened from any Context, including one that
     * is not an Activity.
     */
    public static void startFb(Context context) {
        Intent intent = new Intent(context,FeedBackActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.submit:
                doFeedBack();
                break;
        }
    }

    private void doFeedBack() {
        String content  = mContent.getText().toString().trim();
        String contact = mContact.getText().toString().trim();
        // Content is required after trimming, so input made only of whitespace counts as empty and
        // no request is sent; contact is not checked and may be posted as an empty string.
        if(TextUtils.isEmpty(content)) {
            showToast("请您输入反馈内容!");
            mContent.requestFocus();
            return;
        }
        // The dialog shown here is dismissed first thing in the callback, whatever the result
        // code.
        showDialog();
        String url = "http://api.example:8088/service/addRetroaction.do";
        FormEncodingBuilder formEncodingBuilder = new FormEncodingBuilder();
        formEncodingBuilder.add("contents", content);
        formEncodingBuilder.add("contact", contact);
        OkhttpUtils.postRequest(this, url, formEncodingBuilder, new CyHttpInterface() {
            @Override
            public void postResult(ResponseData result) {
                dismissDialog();
                // Only code 10000 closes the screen; any other code keeps the entered text and
                // shows the server description, or the generic error string when that description
                // is empty.
                if(result.getCode() == 10000) {
                    showToast("恭喜您反馈成功,感谢您的建议!");
                    FeedBackActivity.this.finish();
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
