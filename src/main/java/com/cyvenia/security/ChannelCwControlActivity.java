/*
 * Shows and edits one alarm zone's work mode, voltage level and sensitivity level, then posts them
 * to the server. startPage packs the zone number and zone entity into the Intent, and onCreate
 * reads them back through parseIntent and fills the three fields from the entity. Three
 * ListPopupWindows change the values, while switchInput records the mode in mPosition and shows or
 * hides the sensitivity row. doControl builds the parameter string from mPosition, mDyValue and
 * mLmdValue. After a successful post the entity is updated and, once the user confirms, broadcast
 * inside the app before the screen closes.
 */
package com.cyvenia.security;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.ListPopupWindow;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.cyvenia.data.DefenceList;
import com.cyvenia.data.ResponseData;
import com.cyvenia.nets.CyHttpInterface;
import com.cyvenia.utils.OkhttpUtils;
import com.squareup.okhttp.FormEncodingBuilder;

public class ChannelCwControlActivity extends BaseActivity implements View.OnClickListener {

    private static final boolean DEBUG = true;

    private static final String TAG = "ChannelCwControl";

    /**
     * Zone entity from the Intent; onCreate reads it straight away, and doControl writes the saved
     * levels back into it before broadcasting it.
     */
    private DefenceList.ListEntity mZoneData;

    private String mZoneNo;

    private TextView dyEdit;

    private TextView lmdEdit;

    private TextView workEdit;

    private ListPopupWindow mPopList; //工作模式

    /**
     * Mode index read by doControl: 0 sends pulse-only parameters and 1 sends voltage plus
     * sensitivity. It stays 0 unless switchInput is called.
     */
    private int mPosition;

    private ListPopupWindow mDyList;//电压

    private ListPopupWindow mLmdList;//灵敏度

    View lmd;

    View dyl;

    /**
     * Positions match the switchInput cases: 0 is pulse-only and 1 is the combined mode.
     */
    final String items[] = {"脉冲", "触网&脉冲"};

    /**
     * Level n sits at index n - 1, so a stored level "3" shows itemsDy[2].
     */
    final String itemsDy[] = {"一级", "二级", "三级", "四级"};

    final String itemsLmd[] = {"一级", "二级"};

    /**
     * mDyStr is set only when onCreate parses a voltage, and switchInput reads it to decide
     * whether to apply a default.
     */
    String mDyStr; //电压等级

    String mLmdStr; //灵敏度

    /**
     * 1-based levels sent to the server; 0 means none was loaded or picked.
     */
    private int mDyValue = 0;

    private int mLmdValue = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_channel_cw_control);
        Toolbar mToolBar = (Toolbar) findViewById(R.id.toolbar);
        mToolBar.setTitleTextColor( ContextCompat.getColor(this, R.color.white));
        parseIntent(getIntent());
        dyEdit = (TextView) findViewById(R.id.defense_dyhedit);
        lmdEdit = (TextView) findViewById(R.id.defense_lmdedit);
        workEdit = (TextView) findViewById(R.id.defense_workedit);
        lmd = findViewById(R.id.lmd_top);
        dyl = findViewById(R.id.dy_top);
        // Type 1 zones are pulse-only, so the sensitivity row is hidden, the mode is fixed and
        // only the voltage is read from the entity.
        if(mZoneData.getZoneType() == 1) {
            lmdEdit.setVisibility(View.GONE);
            lmd.setVisibility(View.GONE);
            findViewById(R.id.lmd_divider).setVisibility(View.GONE);
            mToolBar.setTitle("脉冲防区设置");
            workEdit.setText("脉冲");
            try {
                // A missing, non-numeric or out-of-range level such as "5" or "0" is caught below,
                // leaving the voltage text empty and mDyValue at 0.
                int d = Integer.parseInt(mZoneData.getVoltlev());
                dyEdit.setText(itemsDy[d - 1]);
                mDyStr = itemsDy[d - 1];
                mDyValue = d;
            } catch (Exception e) {
                Log.e(TAG, e.toString());
            }
            switchInput(0);
        } else {
            mToolBar.setTitle("触网脉冲防区设置");

            if (TextUtils.isEmpty(mZoneData.getWorkmod())) {
                workEdit.setText("~");
            } else {
                // Stored modes 1 and 3 map to picker positions 0 and 1 through switchInput; modes
                // 0 and 2 only set the label and leave mPosition at 0, so a submit then sends
                // pulse-only parameters.
                switch (Integer.parseInt(mZoneData.getWorkmod())) {
                    case 0:
                        workEdit.setText("~");
                        break;
                    case 1:
                        workEdit.setText("脉冲");
                        switchInput(0);
                        break;
                    case 2:
                        workEdit.setText("触网");
                        break;
                    case 3:
                        workEdit.setText("脉冲&触网");
                        switchInput(1);
                        break;
                    default:
                        break;
                }
            }
            // The voltage is set first: a zone last saved in pulse mode has sensitivity 0, whose
            // lookup fails and leaves the sensitivity at its defaults of null or 0.
            try {
                int d = Integer.parseInt(mZoneData.getVoltlev());
                dyEdit.setText(itemsDy[d - 1]);
                mDyStr = itemsDy[d - 1];
                mDyValue = d;
                int l = Integer.parseInt(mZoneData.getSenslev());
                mLmdStr = itemsLmd[l - 1];
                mLmdValue = l;
                lmdEdit.setText(itemsLmd[l - 1]);
            } catch (Exception e) {
                Log.e(TAG, e.toString());
            }
        }

        setSupportActionBar(mToolBar);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.back_white);
        workEdit.setOnClickListener(this);
        lmdEdit.setOnClickListener(this);

        dyEdit.setOnClickListener(this);
        findViewById(R.id.submit).setOnClickListener(this);

        // Each picker is a modal popup anchored to its field; picking an entry writes the label
        // back and dismisses the popup.
        mPopList = new ListPopupWindow(this);
        mPopList.setAdapter(new ArrayAdapter<String>(this,
                android.R.layout.simple_list_item_1, items));
        mPopList.setWidth(WindowManager.LayoutParams.WRAP_CONTENT);
        mPopList.setHeight(WindowManager.LayoutParams.WRAP_CONTENT);
        mPopList.setAnchorView(workEdit);
        mPopList.setModal(true);
        mPopList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                workEdit.setText(items[position]);
                mPopList.dismiss();
                // The popup position equals the switchInput case, so choosing the combined mode
                // also shows the sensitivity row.
                switchInput(position);
            }
        });

        mDyList = new ListPopupWindow(this);
        mDyList.setAdapter(new ArrayAdapter<String>(this,
                android.R.layout.simple_list_item_1, itemsDy));
        mDyList.setAnchorView(dyEdit);
        mDyList.setModal(true);
        mDyList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                dyEdit.setText(itemsDy[position]);
                mDyList.dismiss();
                // The level is the 1-based position, so the third entry gives 3.
                mDyValue = position + 1;
            }
        });

        mLmdList = new ListPopupWindow(this);
        mLmdList.setAdapter(new ArrayAdapter<String>(this,
                android.R.layout.simple_list_item_1, itemsLmd));
        mLmdList.setModal(true);
        mLmdList.setAnchorView(lmdEdit);
        mLmdList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                lmdEdit.setText(itemsLmd[position]);
                mLmdList.dismiss();
                // Same 1-based mapping, so a picked sensitivity is 1 or 2.
                mLmdValue = position + 1;
            }
        });
    }

    /**
     * Records the mode and toggles the sensitivity row and divider, while the voltage row stays
     * visible in both modes. Any other position changes only mPosition.
     */
    private void switchInput (int position) {
        mPosition = position;
        switch (position) {
            case 0:
                lmd.setVisibility(View.GONE);
                dyl.setVisibility(View.VISIBLE);
                findViewById(R.id.lmd_divider).setVisibility(View.GONE);
                break;
            case 1:
                lmd.setVisibility(View.VISIBLE);
                dyl.setVisibility(View.VISIBLE);
                findViewById(R.id.lmd_divider).setVisibility(View.VISIBLE);
                findViewById(R.id.lmd_divider).setVisibility(View.VISIBLE);
                // Combined mode with no parsed voltage defaults the label and value to level 1.
                // This also replaces a voltage picked from the popup before switching, because the
                // popup never sets mDyStr.
                if (TextUtils.isEmpty(mDyStr)) {
                    mDyStr = "一级";
                    mDyValue = 1;
                    dyEdit.setText(mDyStr);
                }
                break;
        }

    }

    /**
     * Keys must match those written by startPage; the zone entity travels under "zoneType".
     */
    private void parseIntent(Intent intent) {
        mZoneNo = intent.getStringExtra("zoneNo");
        mZoneData = (DefenceList.ListEntity) intent.getSerializableExtra("zoneType");
    }

    /**
     * zoneData must not be null, since onCreate reads its zone type at once.
     */
    public static void startPage (Context context, String zoneNo, DefenceList.ListEntity zoneData) {
        Intent intent = new Intent(context, ChannelCwControlActivity.class);
        intent.putExtra("zoneNo", zoneNo);
        intent.putExtra("zoneType", zoneData);
        context.startActivity(intent);

    }

    /**
     * Nothing is sent when there is no network, and any exception while building the request is
     * only logged.
     */
    private void doControl () {
        try {

            if (isNetConneted()) {
                String url = "http://api.example:8088/service/editZoneParam.do";
                FormEncodingBuilder formEncodingBuilder = new FormEncodingBuilder();
                // Stays empty for type 1 zones, so a successful save stores an empty work mode in
                // the entity.
                String workStr = "";
                StringBuilder param = new StringBuilder();
                // The string is voltage,sensitivity,mode. Pulse zones and mode 0 send sensitivity
                // 0 and mode 1, e.g. "2,0,1", while the combined mode sends both levels and mode
                // 3, e.g. voltage 2 with sensitivity 1 gives "2,1,3".
                if (mZoneData.getZoneType() == 1) { //脉冲
                    param.append("" + mDyValue).append(",").append("0").append(",").append("1");
                } else { // 触网
                    switch (mPosition) {
                        case 0:
                            param.append("" + mDyValue).append(",").append("0").append(",").append("1");
                            workStr = "1";
                            break;
                        case 1:
                            param.append(mDyValue).append(",")
                                    .append(mLmdValue).append(",")
                                    .append("3");
                            workStr = "3";
                            break;
                    }
                }
                formEncodingBuilder.add("zoneParam", param.toString());

                formEncodingBuilder.add("zoneNo", mZoneNo);

                showDialog();
                // The anonymous callback can only capture a final local, and workStr is reassigned
                // above.
                final String finalWorkStr = workStr;
                OkhttpUtils.postRequest(this, url, formEncodingBuilder, new CyHttpInterface () {

                    @Override
                    public void postResult (ResponseData result) {
                        dismissDialog();
                        // Only code 10000 counts as success, and the entity then takes the values
                        // just sent so the broadcast carries them.
                        if (result.getCode() == 10000) {
                            mZoneData.setSenslev("" + mLmdValue);
                            mZoneData.setVoltlev("" + mDyValue);
                            mZoneData.setWorkmod(finalWorkStr);

                            AlertDialog.Builder alertDialog = new AlertDialog.Builder(ChannelCwControlActivity.this)
                                    .setTitle("提示")
                                    .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {

                                        @Override
                                        public void onClick (final DialogInterface dialog, int which) {
                                            showDialog();
                                            // postDelayed on the view runs the Runnable on the UI
                                            // thread after 10 seconds while the progress dialog
                                            // stays up; only then is the change broadcast and the
                                            // screen closed.
                                            lmdEdit.postDelayed(new Runnable() {

                                                @Override
                                                public void run() {
                                                    dismissDialog();
                                                    dialog.cancel();

                                                    Intent intent = new Intent("com.cyvenia.security.cwchanged");
                                                    intent.putExtra("cwdata", mZoneData);
                                                    // Limiting the broadcast to this package keeps the
                                                    // updated zone within the app's own receivers.
                                                    intent.setPackage(getPackageName());
                                                    sendBroadcast(intent);
                                                    finish();

                                                }
                                            }, 10 * 1000);

                                        }
                                    });
                            alertDialog.setMessage(
                                    "恭喜您设置成功!\n后台可能需要几分钟响应时间，请您稍后查看!");
                            alertDialog.show();
                        } else {
                            showErrorToast(result.getDesc());
                        }
                    }
                });
            }
        }catch (Exception e){
            Log.e(TAG, e.toString());
        }

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.submit:
                doControl();
                break;

            case R.id.defense_workedit:
                // Type 1 zones keep their fixed pulse mode, so the mode picker is not offered.
                if (mZoneData.getZoneType() != 1) {
                    mPopList.show();
                }
                break;
            case R.id.defense_dyhedit:
                mDyList.show();
                break;
            case R.id.defense_lmdedit:
                mLmdList.show();
                break;
        }
    }

}
