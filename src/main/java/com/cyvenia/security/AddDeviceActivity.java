/*
 * Lets the user bind a device to their account. The device number is typed or filled from the QR
 * scanner. The user picks a role (admin 0 or operator 1) in a lazily built dialog and enters the
 * device password. doSubmit posts these as a form. A response code of 10000 announces
 * AddDeviceSuccess on the Gato bus and closes the screen; any other code shows a toast. Opening
 * the scanner needs the camera permission. If it is missing, a request is made, and
 * onRequestPermissionsResult opens the scanner once it is granted.
 */
package com.cyvenia.security;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.Unbinder;

import com.cyvenia.data.ResponseData;
import com.cyvenia.eventbus.AddDeviceSuccess;
import com.cyvenia.nets.CyHttpInterface;
import com.cyvenia.ui.GatoEditText;
import com.cyvenia.utils.OkhttpUtils;
import com.google.zxing.activity.MipcaActivityCapture;
import com.squareup.okhttp.FormEncodingBuilder;

public class AddDeviceActivity extends BaseActivity implements View.OnClickListener{
	
	private static final int MSG_REQUEST_EXTERNAL_PERMISSION=101;
	private static final int MSG_REQUEST_PERMISSION=100;
	private static final String TAG=AddDeviceActivity.class.getSimpleName();
    private static final boolean DEBUG=true;
	
	private static final int SCANNING_REQUEST_CODE = 1;
	/**
	 * Selected role: -1 means none yet, 0 admin, 1 operator. It is sent unchanged as userType, and
	 * doSubmit refuses to send while it is -1.
	 */
	private int mRole=-1;
	private EditText mDeviceId;
	private EditText mDeviceName;
	@BindView(R.id.add_id)
	GatoEditText mDeviceIdInput;
	@BindView(R.id.device_userpwd)
	GatoEditText mDeviceUsrPwd;
	@BindView(R.id.userrole)
	TextView mUserRole;
	/**
	 * Created on the first showUserRolePicker call and reused afterwards. mAdmin and mOperator
	 * stay null until then.
	 */
	AlertDialog mRoleDialog;
	
	TextView mAdmin;
	TextView mOperator;
	@BindView(R.id.id_clear)
	ImageView mIdClear;
	@BindView(R.id.pwd_clear)
	ImageView mPwdClear;
	private Unbinder unbinder;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_add_device);
		// ButterKnife must bind before initView, because initView calls bindClearView on the bound
		// fields.
		unbinder=ButterKnife.bind(this);
		initView();
	}


    private void initView() {
    	// This looks up the same R.id.add_id view that ButterKnife binds to mDeviceIdInput. A
    	// scanned or typed value here is therefore also what doSubmit reads as deviceUserName.
    	mDeviceId=(EditText)findViewById(R.id.add_id);
    	findViewById(R.id.qrcode).setOnClickListener(this);
    	Toolbar mToolBar=((Toolbar) findViewById(R.id.toolbar));
		mToolBar.setTitle("添加设备");
		setSupportActionBar(mToolBar);
		mToolBar.setTitleTextColor(ContextCompat.getColor(this, R.color.white));
		getSupportActionBar().setHomeAsUpIndicator(R.drawable.back_white);
		findViewById(R.id.submit).setOnClickListener(this);
		findViewById(R.id.userrole).setOnClickListener(this);
		mDeviceIdInput.bindClearView(mIdClear);
		mDeviceUsrPwd.bindClearView(mPwdClear);
	}


    @Override
    protected void onDestroy() {
    	super.onDestroy();
    	// Unbinding nulls the ButterKnife fields, so nothing may touch them after onDestroy.
    	unbinder.unbind();
    }
    @SuppressWarnings("deprecation")
	private void showUserRolePicker() {
    	if(mRoleDialog==null){
    		AlertDialog.Builder builder=new AlertDialog.Builder(this);
    		builder.setTitle("角色选择");
    		builder.setNegativeButton(R.string.push_close, 
            		new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                	dialog.cancel();
                }
            });
    		View view=LayoutInflater.from(this).inflate(R.layout.alert_dialog_rolepick, null);
            builder.setView(view);
            mAdmin=(TextView) view.findViewById(R.id.role_admin);
            mOperator=(TextView)view.findViewById(R.id.role_operator); 
            // The role options route through this activity's onClick (role_admin / role_operator),
            // which sets mRole and dismisses the dialog.
            mAdmin.setOnClickListener(this);
            mOperator.setOnClickListener(this);
      	    mRoleDialog=builder.create();
    	}
    	// Highlights the current choice each time the dialog opens. With mRole -1, neither option
    	// is restyled.
    	switch (mRole) {
		case 0:
			mAdmin.setBackgroundResource(R.drawable.submit_selector);
			mAdmin.setTextColor(ContextCompat.getColor(this, R.color.white));
			mOperator.setBackgroundResource(R.drawable.normal_selector);
			mOperator.setTextColor(ContextCompat.getColor(this, R.color.black));
			break;
		case 1:
			mOperator.setBackgroundResource(R.drawable.submit_selector);
			mOperator.setTextColor(ContextCompat.getColor(this, R.color.white));
			mAdmin.setBackgroundResource(R.drawable.normal_selector);
			mAdmin.setTextColor(ContextCompat.getColor(this, R.color.black));
			break;
		default:
			break;
		}
	    mRoleDialog.show();
	}
    
    public static void startAddPage(Context context){
    	Intent intent=new Intent(context, AddDeviceActivity.class);
    	context.startActivity(intent);
    }
	@Override
	public void onClick(View v) {
		switch (v.getId()){
		case R.id.qrcode:
			// When permission is missing, checkMediaPermission has already sent the request. The
			// toast shows now, and the scanner opens later from onRequestPermissionsResult if the
			// user grants access.
			if (checkMediaPermission()) {
				gotoQrPage();
			} else{
				showToast("未获取到拍照权限!");
			}
			break;
		case R.id.userrole:
			showUserRolePicker();
			break;
		case R.id.submit:
			doSubmit();
			break;
		case R.id.role_admin:
			mUserRole.setText("管理员");
			mRole=0;
			// These ids only exist inside the role dialog, but the null and isShowing guard keeps
			// dismiss from running on a dialog that is already closed.
			if(mRoleDialog!=null&&mRoleDialog.isShowing()){
				mRoleDialog.dismiss();
			}
			break;
		case R.id.role_operator:
			mUserRole.setText("操作员");
			mRole=1;
			if(mRoleDialog!=null&&mRoleDialog.isShowing()){
				mRoleDialog.dismiss();
			}
			break;
		default:
			break;
		}
	}
	
	private void gotoQrPage(){
		// 打开扫描界面扫描条形码或二维码
		Intent openCameraIntent = new Intent();
		openCameraIntent.setClass(this, MipcaActivityCapture.class);
		openCameraIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		// The scanned text returns to onActivityResult under SCANNING_REQUEST_CODE.
		startActivityForResult(openCameraIntent, SCANNING_REQUEST_CODE);
	}
	
	private void doSubmit() {
		// Checks run in order: network, device number, role, password. Each failure stops at its
		// own toast; the user name may be empty.
		if(!isNetConneted()){
			return;
		}
		String deviceId=mDeviceId.getText().toString().trim();
		if(TextUtils.isEmpty(deviceId)){
			showToast(getString(R.string.device_id_hint));
			return;
		}
		if (mRole==-1) {
		  showToast("请选择用户角色!");
		  return;
		}
		String deviceUsrName=mDeviceIdInput.getText().toString().trim();
		String deviceUsrPwd=mDeviceUsrPwd.getText().toString().trim();
		if(TextUtils.isEmpty(deviceUsrPwd)){
			showToast(getString(R.string.device_user_pwd_hint));
			return;
		}
		FormEncodingBuilder builder=new FormEncodingBuilder();
		builder.add("deviceNo", deviceId);
		builder.add("userType", String.valueOf(mRole));
		builder.add("deviceUserName", deviceUsrName);
		builder.add("devicePwd", deviceUsrPwd);
		// The progress dialog opens before the request, and the callback dismisses it first,
		// whatever the outcome.
		showDialog();
		OkhttpUtils.postRequest(this, "http://api.example:8088/service/bindDevice.do", builder, 
				new CyHttpInterface(){

			@Override
			public void postResult(ResponseData result) {
				dismissDialog();
				if(DEBUG)
					Log.i(TAG, "result:"+result.toString());
				// 10000 is the success code. On failure, the server's desc is shown when present,
				// otherwise the generic friendly_error_toast string.
				if(result.getCode()==10000){
					showToast(getString(R.string.device_add_suc));
					Gato.getBus().post(new AddDeviceSuccess());
					AddDeviceActivity.this.finish();
				}else if(TextUtils.isEmpty(result.getDesc())){
					showToast(getString(R.string.friendly_error_toast));
				}else
					showToast(result.getDesc());
			}
			
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	    switch (requestCode) {
		case SCANNING_REQUEST_CODE:
			if(resultCode == RESULT_OK){
                // The scanner is expected to put its decoded text in the "result" extra; this
                // assumes data is non-null whenever resultCode is RESULT_OK.
                Bundle bundle = data.getExtras();
                mDeviceId.setText(bundle.getString("result"));
			}
			break;
		default:
			break;
		}
	}
	
	/**
	 * 检查拍照权限
	 */
	private boolean checkMediaPermission() {
		// Returns true only when CAMERA is already granted. Otherwise it starts an asynchronous
		// request and returns false at once.
		boolean isGranted = true;
		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
			isGranted = false;
			ActivityCompat
					.requestPermissions(this,
							new String[] { Manifest.permission.CAMERA },
							MSG_REQUEST_PERMISSION);
		} 

		if (isGranted) {
			return true;
		} else {
			return false;
		}

	}
	@Override
	public void onRequestPermissionsResult(int requestCode,
			String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		if (requestCode == MSG_REQUEST_PERMISSION) {
			if (DEBUG) {
				Log.i(TAG, "result:" + permissions + grantResults);
			}
			// Starting from length > 0 means an empty result array, as delivered when the request
			// is interrupted, counts as denied. Any single denial also counts as denied.
			boolean result = grantResults.length > 0;
			for (int i = 0; i < grantResults.length; ++i) {
				if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
					result = false;
					break;
				}
			}
			if(result){
				gotoQrPage();
			}
		}
	}
}
