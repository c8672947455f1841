/*
 * Lets the user pick one of three push-notification modes, shown as three rows with a check mark
 * on the current one. On creation it asks the server for the saved mode and marks that row.
 * Tapping a row stores the choice locally and posts it to the server, and the mark moves only once
 * the server accepts. The field mState holds the last mode the server confirmed and is shared by
 * both request callbacks.
 */
package com.cyvenia.security;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.cyvenia.data.ResponseData;
import com.cyvenia.nets.CyHttpInterface;
import com.cyvenia.utils.OkhttpUtils;
import com.cyvenia.utils.Utility;
import com.squareup.okhttp.FormEncodingBuilder;

import org.json.JSONException;
import org.json.JSONObject;

public class PushSettingsActivity extends BaseActivity implements View.OnClickListener {
    private static final String TAG = "PushSettingsActivity";
    private ImageView mClose;
    private ImageView mOpen;
    private ImageView mDay;
    /**
     * Last mode the server reported or accepted: 0, 1 or 2 by the mapping in onClick. It stays -1
     * until a load or save succeeds, and refreshState treats -1 as no selection.
     */
    private int mState=-1;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_push_settings);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setTitleTextColor(ContextCompat.getColor(this,R.color.white));
        getSupportActionBar().setTitle(getString(R.string.settings_free));
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.back_white);
        findViewById(R.id.push_close).setOnClickListener(this);
        findViewById(R.id.push_open).setOnClickListener(this);
        findViewById(R.id.push_open_day).setOnClickListener(this);
        mDay = (ImageView) findViewById(R.id.push_open_day_flag);
        mOpen = (ImageView) findViewById(R.id.push_open_flag);
        mClose = (ImageView) findViewById(R.id.push_close_flag);
        loadState();

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.push_open:
                // The choice is written to the local preference before the request, then rewritten
                // from mState once the server answers in configState.
                Utility.setSpData(this,"OUT_OF_DISTIRB",0);
                configState(0);
                break;
            case R.id.push_open_day:
                Utility.setSpData(this,"OUT_OF_DISTIRB",1);
                configState(1);
                break;
            case R.id.push_close:
                Utility.setSpData(this,"OUT_OF_DISTIRB",2);
                configState(2);
                break;
        }
    }

    /**
     * 开启PushSettingsActivity
     *
     * @param context 上下文
     */
    public static void startPushSet(Context context) {
        Intent intent = new Intent(context, PushSettingsActivity.class);
        // NEW_TASK lets callers start this screen from a non-Activity context such as an
        // application context.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /**
     * Moves the check mark to the row for state by clearing the other two images. A value outside
     * 0 to 2, such as the initial -1, leaves all three images as they were.
     */
    private void refreshState(int state){
        switch (state){
            case 0://开启
                mDay.setImageResource(0);
                mClose.setImageResource(0);
                mOpen.setImageResource(R.drawable.selected);
                break;
            case 1:
                mClose.setImageResource(0);
                mOpen.setImageResource(0);
                mDay.setImageResource(R.drawable.selected);
                break;
            case 2:
                mOpen.setImageResource(0);
                mDay.setImageResource(0);
                mClose.setImageResource(R.drawable.selected);
                break;
        }
    }
    private void loadState(){
        // Without a connection no request is made, so no row is marked and mState stays -1.
        if (isNetConneted()){
            final String url = "http://api.example:8088/queryPushConfig.do";
            OkhttpUtils.postRequest(this, url, null, new CyHttpInterface() {
                @Override
                public void postResult(ResponseData result) {

                    // Only code 10000 counts as success. Otherwise the server's description is
                    // shown, or a generic message when that description is empty.
                    if (result.getCode() == 10000) {
                        try {
                            JSONObject jsonObject = new JSONObject(result.getContent());
                            // optInt yields 0 when itype is absent or not a number, so such a
                            // reply marks the open row.
                            mState = jsonObject.optInt("itype");
                            refreshState(mState);
                        } catch (JSONException e) {
                            Log.e(TAG, e.toString());
                        }
                    } else if (TextUtils.isEmpty(result.getDesc())) {
                        Toast.makeText(PushSettingsActivity.this, R.string.friendly_error_toast, Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(PushSettingsActivity.this, result.getDesc(), Toast.LENGTH_SHORT).show();
                    }
                }
            });
        }
    }
    private void configState(final int type){
        final String url = "http://api.example:8088/service/pushConfig.do";

        FormEncodingBuilder formEncodingBuilder = new FormEncodingBuilder();
        formEncodingBuilder.add("itype",type+"");
        // The progress dialog opened here is closed first thing in the callback, so it goes away
        // on every outcome.
        showDialog();
        OkhttpUtils.postRequest(this, url, formEncodingBuilder, new CyHttpInterface() {
            @Override
            public void postResult(ResponseData result) {
                dismissDialog();
                if (result.getCode() == 10000) {
                    showToast("恭喜您设置成功!");
                    // mState changes only after the server accepts, so on failure the mark stays
                    // on the previous row.
                    mState = type;
                    refreshState(mState);
                } else if (TextUtils.isEmpty(result.getDesc())) {
                    Toast.makeText(PushSettingsActivity.this, R.string.friendly_error_toast, Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(PushSettingsActivity.this, result.getDesc(), Toast.LENGTH_SHORT).show();
                }
                // Runs on every outcome. After success it keeps the new value; after failure it
                // replaces the value written in onClick with the last confirmed mState.
                Utility.setSpData(PushSettingsActivity.this, "OUT_OF_DISTIRB", mState);
            }
        });
    }
}
