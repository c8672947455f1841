/*
 * Lets the user rename one device. The device number and current name arrive as intent extras, the
 * name prefills the input, and submit checks the new name before posting it. On a successful
 * response a ModDeviceEvent goes out on the bus from Gato.getBus() and the page closes.
 * ButterKnife binds the input and clear views in onCreate, and onDestroy unbinds them.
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
import com.cyvenia.eventbus.ModDeviceEvent;
import com.cyvenia.nets.CyHttpInterface;
import com.cyvenia.ui.GatoEditText;
import com.cyvenia.utils.OkhttpUtils;
import com.cyvenia.utils.Utility;
import com.squareup.okhttp.FormEncodingBuilder;

/**
 * 设备名称修改页面
 */

public class EditDeviceActivity extends BaseActivity implements View.OnClickListener {

    public static final String PARAM_DEVICE_NO = "PARAM_DEVICE_NO";
    public static final String PARAM_DEVICE_NAME = "PARAM_DEVICE_NAME";

    private String mDevice; // 设备编号
    private String mDeviceName; // 设备名称

    @BindView(R.id.user_name)
    GatoEditText mNameInput;

    @BindView(R.id.name_clear)
    ImageView mNameClear;

    /**
     * Returned by ButterKnife.bind; onDestroy calls unbind, which nulls the bound view fields.
     */
    private Unbinder unbinder;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_device);

        // Binding must come before initView, which uses mNameInput and mNameClear.
        unbinder = ButterKnife.bind(this);

        dealIntent(getIntent());

        initView();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unbinder.unbind();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // New extras are ignored, so the page keeps the device it was opened with.
        super.onNewIntent(intent);
        // do nothing....
    }

    private void dealIntent(Intent intent) {
        if (intent != null) {
            mDevice = intent.getStringExtra(PARAM_DEVICE_NO);
            mDeviceName = intent.getStringExtra(PARAM_DEVICE_NAME);
        }
    }

    private void initView() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setTitleTextColor(ContextCompat.getColor(this, R.color.white));

        getSupportActionBar().setTitle(getString(R.string.device_nameedit));
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.back_white);

        findViewById(R.id.submit).setOnClickListener(this);

        mNameInput.bindClearView(mNameClear);

        if (!TextUtils.isEmpty(mDeviceName)){
            mNameInput.setText(mDeviceName);
            // Places the cursor after the prefilled name so that typing appends to it.
            mNameInput.setSelection(mDeviceName.length());
        }
    }

    public static void startEditDevicePage(Context context, String deviceNo, String deviceName) {
        Intent intent = new Intent(context, EditDeviceActivity.class);
        // FLAG_ACTIVITY_NEW_TASK lets callers start the page from a Context that is not an
        // activity.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra(PARAM_DEVICE_NO, deviceNo);
        intent.putExtra(PARAM_DEVICE_NAME, deviceName); // 设备原名称
        context.startActivity(intent);
    }

    private void doUpdateDeviceName() {
        // Without a device number there is nothing to rename, so the page closes instead of asking
        // for input.
        if (TextUtils.isEmpty(mDevice)) {
            showToast("设备编号为空!");
            finish();
            return;
        }

        String deviceName = mNameInput.getText().toString().trim();
        if (TextUtils.isEmpty(deviceName)) {
            showToast("设备名称不能为空!");
            return;
        } else if (Utility.getActualStringLength(deviceName) > 32){
            showToast(R.string.name_limit);
            mNameInput.setError(getString(R.string.name_limit));
            return;
        }

        // When offline, the method returns before the progress dialog is shown.
        if (!isNetConneted()){
            return;
        }

        // 接下来要做的事情,是调用修改设备接口
        String url = "http://acloud.example:8088/service/editDeviceName.do";
        FormEncodingBuilder formEncodingBuilder = new FormEncodingBuilder();
        formEncodingBuilder.add("deviceNo", mDevice);
        formEncodingBuilder.add("deviceName", deviceName);

        showDialog();
        OkhttpUtils.postRequest(EditDeviceActivity.this, url, formEncodingBuilder, new CyHttpInterface() {
            @Override
            public void postResult(ResponseData result) {
                // Closes the progress dialog for every response before the outcome is handled.
                dismissDialog();
                if (result.getCode() == 10000) {
                    showToast("修改设备名称成功!");
                    // 发出修改成功的事件
                    Gato.getBus().post(new ModDeviceEvent());
                    finish();
                } else {
                    if (TextUtils.isEmpty(result.getDesc())){
                        showToast(getString(R.string.friendly_error_toast));
                    } else {
                        showToast(result.getDesc());
                    }
                }
            }
        });
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.submit:
                doUpdateDeviceName();
                break;
        }
    }
}
