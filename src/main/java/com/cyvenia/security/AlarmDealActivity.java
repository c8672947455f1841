/*
 * Shows one alarm record, passed in as a serializable extra, and lets the user mark it as
 * unhandled, handled or false alarm with a memo, call its contact, or share a text summary.
 * onCreate copies any saved entity back onto the intent before dealIntent reads it, so
 * mAlarmEntity is set before initView fills the views from it. A state button goes through
 * doSubmit, which posts a form to the server. On the success code, doSubmit updates the entity,
 * posts it on the event bus as AlarmDealSuccessEvent and closes the screen. The share button
 * lazily builds one dialog whose SMS and WeiXin buttons come back into the same onClick.
 */
package com.cyvenia.security;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.cyvenia.data.AlarmList;
import com.cyvenia.data.ResponseData;
import com.cyvenia.eventbus.AlarmDealSuccessEvent;
import com.cyvenia.nets.CyHttpInterface;
import com.cyvenia.utils.OkhttpUtils;
import com.cyvenia.utils.Utility;
import com.squareup.okhttp.FormEncodingBuilder;

import java.text.ParseException;
import java.text.SimpleDateFormat;

public class AlarmDealActivity extends BaseActivity implements View.OnClickListener {

    private static final String TAG = "AlarmDealActivity";

    private static final boolean DEBUG = true;

    /**
     * Key used both for the extra put by startAlarmDeal and for the saved-instance bundle, so both
     * paths reach dealIntent the same way.
     */
    public static final String ALARM_ENTITY = "ALARM_ENTITY";

    /**
     * Set by dealIntent and read by initView, getShareStr and doSubmit. After a successful submit
     * it is changed in place before being posted, so subscribers get the new state and memo.
     */
    private AlarmList.PageEntity.ResultListEntity mAlarmEntity;

    private TextView mDefenceName;
    private TextView mContactor;
    private TextView mLoc;
    private TextView mTel;
    private TextView mAlarmDone;
    private TextView mAlarmUndone;
    private TextView mAlarmError;
    private TextView mAlarmType;
    private EditText mMemo;

    /**
     * Handling state, copied from the entity's ISTATE in initView; getShareStr maps 0, 1 and 2 to
     * unhandled, handled and false alarm. It stays -1 until initView runs, and dealAlarmState
     * highlights a button from it.
     */
    private int state = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_alarm_deal);
        // dealIntent removes the extra from the intent after reading it, so on recreation the
        // saved entity is put back onto the intent and read through the same path.
        if (savedInstanceState != null) {
            getIntent().putExtra(ALARM_ENTITY, savedInstanceState.getSerializable(ALARM_ENTITY));
        }
        dealIntent(getIntent());
        initView();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable(ALARM_ENTITY, mAlarmEntity);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Only mAlarmEntity is replaced here; the views keep what initView put in them.
        dealIntent(intent);
    }

    private void dealIntent(Intent intent) {
        if (intent != null) {
            mAlarmEntity =
                    (AlarmList.PageEntity.ResultListEntity) intent.getSerializableExtra(ALARM_ENTITY);
            if (DEBUG) {
                Log.i(TAG, "entity:" + mAlarmEntity.toString());
            }
            // With the extra gone, only onSaveInstanceState keeps the entity across recreation.
            intent.removeExtra(ALARM_ENTITY);
        }
    }

    private void initView() {
        Toolbar mToolBar = (Toolbar) findViewById(R.id.toolbar);
        mToolBar.setTitle("报警详情");
        setSupportActionBar(mToolBar);
        mToolBar.setTitleTextColor(ContextCompat.getColor(this, R.color.white));
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.back_white);

        mDefenceName = (TextView) findViewById(R.id.alarm_defencename);
        mContactor = (TextView) findViewById(R.id.alarm_defencecontactor);
        mLoc = (TextView) findViewById(R.id.alarm_loc);
        mTel = (TextView) findViewById(R.id.alarm_defencetel);
        mTel.setOnClickListener(this);
        mAlarmDone = (TextView) findViewById(R.id.alarm_done);
        mAlarmUndone = (TextView) findViewById(R.id.alarm_undone);
        mAlarmError = (TextView) findViewById(R.id.alarm_error);
        mAlarmType = (TextView) findViewById(R.id.alram_type);
        mAlarmDone.setOnClickListener(this);
        mAlarmError.setOnClickListener(this);
        mAlarmUndone.setOnClickListener(this);

        findViewById(R.id.alarm_share).setOnClickListener(this);

        // state must be copied before dealAlarmState, which reads the field and not the entity.
        state = mAlarmEntity.getISTATE();
        dealAlarmState();

        mMemo = (EditText) findViewById(R.id.alarm_memo);
        mMemo.setText(mAlarmEntity.getMemo());
        // Moves the cursor to the end of an existing memo; an empty memo is skipped.
        if (!TextUtils.isEmpty(mAlarmEntity.getMemo())) {
            mMemo.setSelection(mAlarmEntity.getMemo().length());
        }
        // The type codes net, dev and fence map to labels for communication, host and intrusion
        // alarms, and any other non-empty code is shown as it is. An empty code leaves the
        // layout's own text.
        if (!TextUtils.isEmpty(mAlarmEntity.getWARNTYPE())) {
            if (mAlarmEntity.getWARNTYPE().equals("net")) {
                mAlarmType.setText("通讯报警");
            } else if (mAlarmEntity.getWARNTYPE().equals("dev")) {
                mAlarmType.setText("主机报警");
            } else if (mAlarmEntity.getWARNTYPE().equals("fence")) {
                mAlarmType.setText("入侵报警");
            } else {
                if (TextUtils.isEmpty(mAlarmEntity.getWARNTYPE())) {
                    mAlarmType.setText("--");
                } else {
                    mAlarmType.setText(mAlarmEntity.getWARNTYPE());
                }
            }
        }

        // Each field is set only when the entity has a value, so otherwise the layout's text
        // stays.
        if (!TextUtils.isEmpty(mAlarmEntity.getZonename())) {
            mDefenceName.setText(mAlarmEntity.getZonename());
        }
        if (!TextUtils.isEmpty(mAlarmEntity.getZonecontactor())) {
            mContactor.setText(mAlarmEntity.getZonecontactor());
        }
        if (!TextUtils.isEmpty(mAlarmEntity.getZonephone())) {
            mTel.setText(mAlarmEntity.getZonephone());
        }
        if (!TextUtils.isEmpty(mAlarmEntity.getZoneLoc())) {
            mLoc.setText(mAlarmEntity.getZoneLoc());
        }
    }

    /**
     * The entity must be non-null, since dealIntent and initView dereference it without a check.
     */
    public static void startAlarmDeal(
            Context context, AlarmList.PageEntity.ResultListEntity resultListEntity) {
        Intent intent = new Intent(context, AlarmDealActivity.class);
        intent.putExtra(ALARM_ENTITY, resultListEntity);
        context.startActivity(intent);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.alarm_share:
                shareMsg();
                break;
            case R.id.alarm_defencetel:
                // The number is read from the view, so empty text or the "--" placeholder counts
                // as no number and a toast is shown instead of a call.
                String tel = mTel.getText().toString();
                if (!TextUtils.isEmpty(tel) && !"--".equals(tel)) {
                    Utility.makeCall(this, tel);
                } else {
                    showToast("联系人电话为空!");
                }
                break;
            case R.id.alarm_undone:
                // Button to istate: undone is 0, done is 1 and error is 2, the same mapping
                // getShareStr uses.
                doSubmit(0);
                break;
            case R.id.alarm_done:
                doSubmit(1);
                break;
            case R.id.alarm_error:
                doSubmit(2);
                break;

            // These ids belong to the share dialog and are wired only in shareMsg, so mShare is
            // already built when they fire.
            case R.id.share_sms:
                Utility.shareToSMS(this, getShareStr());
                mShare.dismiss();
                break;
            case R.id.share_wechat:
                Utility.shareToWeiXin(this, getShareStr());
                mShare.dismiss();
                break;
            default:
                break;
        }
    }

    /**
     * Builds the summary as the zone name plus an alarm label, a type line, then a state line from
     * the entity's ISTATE. A state other than 0, 1 or 2 adds no state line. The alarm time is
     * parsed as yyyy-MM-dd HH:mm:ss and written back as yyyy-MM-dd HH:mm, so the seconds are
     * dropped.
     */
    private String getShareStr() {
        StringBuilder sb = new StringBuilder();
        sb.append(mDefenceName.getText().toString()).append("报警").append("\n类型:")
                .append(mAlarmType.getText().toString());
        switch (mAlarmEntity.getISTATE()) {
            case 0:
                sb.append("\n状态:未处理");
                break;
            case 1:
                sb.append("\n状态:已处理");
                break;
            case 2:
                sb.append("\n状态:误报");
                break;
            default:
                break;
        }
        sb.append("\n报警时间:");
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        // If WARNDATE does not parse, the error is logged and the text ends at the time label with
        // no time.
        try {
            sb.append(DateFormat.format("yyyy-MM-dd HH:mm", format.parse(mAlarmEntity.getWARNDATE())));
        } catch (ParseException e) {
            Log.e(TAG, e.toString());
        }
        return sb.toString();
    }

    /**
     * Highlights at most one button: the chosen one gets white text on the undone_selector
     * background, the others black text on the border background. Any state outside 0–2 leaves all
     * three unhighlighted.
     */
    private void dealAlarmState() {
        switch (state) {
            case 0:
                mAlarmDone.setTextColor(ContextCompat.getColor(this, R.color.black));
                mAlarmDone.setBackgroundResource(R.drawable.alarm_state_border_selector);
                mAlarmUndone.setTextColor(ContextCompat.getColor(this, R.color.white));
                mAlarmUndone.setBackgroundResource(R.drawable.alarm_state_undone_selector);
                mAlarmError.setTextColor(ContextCompat.getColor(this, R.color.black));
                mAlarmError.setBackgroundResource(R.drawable.alarm_state_border_selector);
                break;
            case 1:
                mAlarmDone.setTextColor(ContextCompat.getColor(this, R.color.white));
                mAlarmDone.setBackgroundResource(R.drawable.alarm_state_undone_selector);
                mAlarmUndone.setTextColor(ContextCompat.getColor(this, R.color.black));
                mAlarmUndone.setBackgroundResource(R.drawable.alarm_state_border_selector);
                mAlarmError.setTextColor(ContextCompat.getColor(this, R.color.black));
                mAlarmError.setBackgroundResource(R.drawable.alarm_state_border_selector);
                break;
            case 2:
                mAlarmDone.setTextColor(ContextCompat.getColor(this, R.color.black));
                mAlarmDone.setBackgroundResource(R.drawable.alarm_state_border_selector);
                mAlarmUndone.setTextColor(ContextCompat.getColor(this, R.color.black));
                mAlarmUndone.setBackgroundResource(R.drawable.alarm_state_border_selector);
                mAlarmError.setTextColor(ContextCompat.getColor(this, R.color.white));
                mAlarmError.setBackgroundResource(R.drawable.alarm_state_undone_selector);
                break;
            default:
                mAlarmDone.setTextColor(ContextCompat.getColor(this, R.color.black));
                mAlarmDone.setBackgroundResource(R.drawable.alarm_state_border_selector);
                mAlarmUndone.setTextColor(ContextCompat.getColor(this, R.color.black));
                mAlarmUndone.setBackgroundResource(R.drawable.alarm_state_border_selector);
                mAlarmError.setTextColor(ContextCompat.getColor(this, R.color.black));
                mAlarmError.setBackgroundResource(R.drawable.alarm_state_border_selector);
                break;
        }
    }

    /**
     * Nothing happens while offline; what isNetConneted does then is up to BaseActivity. After the
     * checks, the form sends warningId, istate, zoneNo and the trimmed memo, and the reply comes
     * back in postResult.
     */
    private void doSubmit(final int istate) {
        if (isNetConneted()) {
            if (state == -1) {
                showToast("请选择处理方案!");
                return;
            }
            final String memo = mMemo.getText().toString().trim();
            // Memo limit is 200 characters; longer text only shows a toast and sends nothing.
            if (mMemo.length() > 200) {
                showToast("备注不能超过200个字!");
                return;
            }
            // The progress dialog opens before the request, and postResult dismisses it first,
            // whatever the result.
            showDialog();
            String url = "http://alarm-server.example:8088/service/handleWaring.do";
            FormEncodingBuilder formEncodingBuilder = new FormEncodingBuilder();
            formEncodingBuilder.add("warningId", mAlarmEntity.getWARNINGID());
            formEncodingBuilder.add("istate", istate + "");
            formEncodingBuilder.add("zoneNo", mAlarmEntity.getZONENO());
            formEncodingBuilder.add("memo", memo);
            OkhttpUtils.postRequest(
                    this,
                    url,
                    formEncodingBuilder,
                    new CyHttpInterface() {

                        @Override
                        public void postResult(ResponseData result) {
                            dismissDialog();
                            if (DEBUG) {
                                Log.i(TAG, result.toString());
                            }
                            // 10000 is the success code. The entity is updated before it is
                            // posted, so listeners see the new istate and memo, and then the
                            // screen finishes.
                            if (result.getCode() == 10000) {
                                showToast("处理成功!");
                                mAlarmEntity.setISTATE(istate);
                                mAlarmEntity.setMemo(memo);
                                Gato.getBus().post(new AlarmDealSuccessEvent(mAlarmEntity));
                                state = istate;
                                finish();
                            } else {
                                // On failure the server's desc is shown, or a generic error string
                                // when desc is empty; the screen stays open so the user can retry.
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

    /**
     * Share dialog, built on the first share and reused after that.
     */
    AlertDialog mShare;

    private void shareMsg() {
        if (mShare == null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setView(R.layout.share_content);
            builder.setCancelable(true);
            mShare = builder.create();
            // show() comes before findViewById because the AlertDialog installs its content view
            // only when it is first shown.
            mShare.show();
            mShare.findViewById(R.id.share_sms).setOnClickListener(this);
            mShare.findViewById(R.id.share_wechat).setOnClickListener(this);
        } else {
            mShare.show();
        }
    }
}
