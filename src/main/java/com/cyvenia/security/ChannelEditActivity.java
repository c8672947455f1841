/*
 * Lets the user edit a zone's name, contact person, phone, location and description and saves them
 * in one form post. The entity arrives in the Intent under CHANNEL, refreshInput copies its fields
 * into the inputs, and doChangeContent validates and posts them. ButterKnife binds the name and
 * contact fields and their clear icons, while initView looks up the other three inputs by id. On
 * success a ChannelChangeEvent goes out on the app bus and the screen closes.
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
import android.widget.EditText;
import android.widget.ImageView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.Unbinder;

import com.cyvenia.data.DefenceList;
import com.cyvenia.data.ResponseData;
import com.cyvenia.eventbus.ChannelChangeEvent;
import com.cyvenia.nets.CyHttpInterface;
import com.cyvenia.ui.GatoEditText;
import com.cyvenia.utils.OkhttpUtils;
import com.cyvenia.utils.Utility;
import com.squareup.okhttp.FormEncodingBuilder;

public class ChannelEditActivity extends BaseActivity implements View.OnClickListener {

    public final static String CHANNEL = "CHANNEL";

    private EditText mDefenseLoc;

    private EditText mDefenseTel;

    private EditText mDefenseDesc;

    @BindView(R.id.defense_contractoredit)
    GatoEditText mDefenseContractor;

    @BindView(R.id.defense_nameedit) GatoEditText mDefenseName;
    private static final String TAG = "ChannelEditActivity";

    @BindView(R.id.contractor_clear) ImageView mConClear;
    @BindView(R.id.name_clear) ImageView mNameClear;

    private static final boolean DEBUG = true;

    private DefenceList.ListEntity mEntity;

    private Unbinder unbinder;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_channel_edit);
        // Binding must come before initView, which uses mDefenseName and the clear icons; the
        // Unbinder is released in onDestroy.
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
        super.onNewIntent(intent);
        // Only mEntity is replaced here; the inputs are filled once, from initView.
        dealIntent(intent);
    }

    private void dealIntent (Intent intent) {
        if (intent != null) {
            mEntity = (DefenceList.ListEntity) intent.getSerializableExtra(CHANNEL);
        }
    }

    private void initView () {
        Toolbar mToolBar = (Toolbar) findViewById(R.id.toolbar);
        mToolBar.setTitle("防区信息");
        setSupportActionBar(mToolBar);
        mToolBar.setTitleTextColor(ContextCompat.getColor(this, R.color.white));
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.back_white);
        mDefenseTel = (EditText) findViewById(R.id.defense_contractorteledit);
        mDefenseDesc = (EditText) findViewById(R.id.defense_desc_edit);
        mDefenseLoc = (EditText) findViewById(R.id.defense_loc_edit);
        findViewById(R.id.submit).setOnClickListener(this);
        mDefenseName.bindClearView(mNameClear);
        mDefenseContractor.bindClearView(mConClear);
        refreshInput();
    }

    /**
     * FLAG_ACTIVITY_NEW_TASK allows this to start from a context that is not an Activity.
     */
    public static void startChannel (Context context, DefenceList.ListEntity entity) {
        Intent intent = new Intent(context, ChannelEditActivity.class);
        intent.putExtra(CHANNEL, entity);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /**
     * Null text fields become empty strings, and with no entity every input keeps its layout
     * content.
     */
    private void refreshInput () {
        if (mEntity != null) {
            if (mEntity.getZoneName() != null && !TextUtils.isEmpty(mEntity.getZoneName().toString())) {
                mDefenseName.setText(mEntity.getZoneName().toString());
                // Places the cursor after the loaded name.
                mDefenseName.setSelection(mEntity.getZoneName().toString().length());
            } else {
                // With no name, a zone number longer than three characters supplies its last
                // three, e.g. "A01005" gives "005"; shorter numbers leave the name empty.
                if (mEntity.getZoneNo() != null && !TextUtils.isEmpty(mEntity.getZoneNo()) && mEntity.getZoneNo().length() > 3) {
                    String name = mEntity.getZoneNo().substring(mEntity.getZoneNo().length() - 3);
                    mDefenseName.setText(name);
                    mDefenseName.setSelection(name.length());
                } else {
                    mDefenseName.setText("");
                }
            }

            if (mEntity.getZoneContactor() == null) {
                mDefenseContractor.setText("");
            } else {
                mDefenseContractor.setText(mEntity.getZoneContactor().toString());
            }

            if (mEntity.getZonePhone() == null) {
                mDefenseTel.setText("");
            } else {
                mDefenseTel.setText(mEntity.getZonePhone().toString());
            }

            if (mEntity.getZoneLoc() == null) {
                mDefenseLoc.setText("");
            } else {
                mDefenseLoc.setText(mEntity.getZoneLoc().toString());
            }

            if (mEntity.getZoneDesc() == null) {
                mDefenseDesc.setText("");
            } else {
                mDefenseDesc.setText(mEntity.getZoneDesc().toString());
            }

        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.submit:
                doChangeContent();
                break;
        }
    }

    /**
     * Checks stop at the first failure: an empty name, then a name over 32, then a contact over
     * 32, as measured by Utility.getActualStringLength. Phone, location and description are sent
     * unchecked.
     */
    private void doChangeContent () {
        String name = mDefenseName.getText().toString().trim();
        String contractor = mDefenseContractor.getText().toString().trim();
        String tel = mDefenseTel.getText().toString().trim();
        String loc = mDefenseLoc.getText().toString().trim();
        String desc = mDefenseDesc.getText().toString().trim();
        String url = "http://api.example:8088/service/editZone.do";

        if (TextUtils.isEmpty(name)) {
            showToast("请输入防区名称");
        } else if (Utility.getActualStringLength(name) > 32) {
            showToast(getString(R.string.name_limit));
            mDefenseName.setError(getString(R.string.name_limit));
        } else if (Utility.getActualStringLength(contractor) > 32) {
            showToast(getString(R.string.name_limit));
            mDefenseContractor.setError(getString(R.string.name_limit));
        } else {
            FormEncodingBuilder formEncodingBuilder = new FormEncodingBuilder();
            // mEntity must be set by now, because its zone number identifies the record.
            formEncodingBuilder.add("zoneNo", mEntity.getZoneNo());
            formEncodingBuilder.add("zoneName", name);
            formEncodingBuilder.add("zoneContactor", contractor);
            formEncodingBuilder.add("zonePhone", tel);
            formEncodingBuilder.add("zoneLoc", loc);
            formEncodingBuilder.add("zoneDesc", desc);
            showDialog();
            OkhttpUtils.postRequest(this, url, formEncodingBuilder, new CyHttpInterface() {

                @Override
                public void postResult(ResponseData result) {
                    dismissDialog();
                    Log.i(TAG, result.toString());
                    
                    // Only code 10000 is success, and ChannelChangeEvent listeners are notified
                    // before the activity closes.
                    if (result.getCode() == 10000) {
                        showToast("防区修改成功!");
                        Gato.getBus().post(new ChannelChangeEvent());
                        finish();

                    } else {
                        // An empty server description falls back to a generic error string.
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
