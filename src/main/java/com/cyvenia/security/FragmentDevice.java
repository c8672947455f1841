/*
 * Shows the user's devices in a swipeable list and turns each row action into a form POST to the
 * device service. loadData fetches the list, switches between the list and an empty-state image,
 * and hands the parsed result to the adapter. It runs on creation, on pull-to-refresh, after most
 * successful actions and when bus events about devices, collections or login arrive. Adapter
 * callbacks dispatch by an integer state to arming, disarming, unbinding, collecting, password
 * checks or alarm clearing. The arm, disarm and password dialogs are built once and reused, and
 * they read the target device from one shared static field at click time.
 */
package com.cyvenia.security;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.Nullable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.cyvenia.adapter.SwipeAdapter;
import com.cyvenia.data.DefenceList;
import com.cyvenia.data.DeviceList;
import com.cyvenia.data.ResponseData;
import com.cyvenia.eventbus.AddCollectionEvent;
import com.cyvenia.eventbus.AddDeviceSuccess;
import com.cyvenia.eventbus.DelCollectionEvent;
import com.cyvenia.eventbus.LoginChangeEvent;
import com.cyvenia.eventbus.ModDeviceEvent;
import com.cyvenia.nets.CyHttpInterface;
import com.cyvenia.ui.SwipeListView;
import com.cyvenia.utils.MD516;
import com.cyvenia.utils.OkhttpUtils;
import com.cyvenia.utils.Utility;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class FragmentDevice extends BaseFragment implements SwipeRefreshLayout.OnRefreshListener,
		View.OnClickListener, SwipeAdapter.IOnItemRightClickListener {

	private static final String TAG = "FragmentDevice";

	/**
	 * Compile-time true, so every Log call in this class runs, including the full response and
	 * parsed list in loadData.
	 */
	private static final boolean DEBUG = true;

	/**
	 * Each row has a hidden right-side action area whose width is set in initView.
	 */
	private SwipeListView mSwipeList;

	/**
	 * Created with null data and this fragment as the listener for row actions; resetData replaces
	 * its contents after each successful fetch.
	 */
	private SwipeAdapter mAdapter;

	/**
	 * Shown instead of the list when the fetched list is null or empty.
	 */
	private ImageView mEmptyView;
	private SwipeRefreshLayout mSwipeRefresh;

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// With a null parent, the root's layout params are not resolved against the container.
		View view = inflater.inflate(R.layout.fragment_device, null);
		// initView also starts the first load, so the view is returned with a request already in
		// flight.
		initView(view);
		return view;
	}

	private void initView(View view){
		// The list stays empty until loadData's callback calls resetData.
		mAdapter = new SwipeAdapter(getActivity(), null, this);
		mSwipeList = (SwipeListView) view.findViewById(R.id.device_list);
		mEmptyView = (ImageView) view.findViewById(R.id.nonpage);
		// 200 dp goes through Utility.dip2px to size the revealed right-side area of each row.
		mSwipeList.setRightViewWidth(Utility.dip2px(getContext(), 200.0F));
		mSwipeList.setAdapter(mAdapter);

		mSwipeRefresh = (SwipeRefreshLayout) view.findViewById(R.id.alarm_swipe);
		mSwipeRefresh.setOnRefreshListener(this);
		mSwipeRefresh.setColorSchemeResources(R.color.loading_progress_color_1, R.color.loading_progress_color_2,
				R.color.loading_progress_color_3);

		// The test control sends the fixed activation request built in doTestActivate.
		view.findViewById(R.id.test).setOnClickListener(this);
		// Must run after mSwipeRefresh is assigned, because loadData calls setRefreshing on it.
		loadData();
	}

	private void loadData(){
		// When offline no request is made, and the spinner is cleared so a pull-to-refresh does
		// not stay spinning.
		if(isNetConneted()){
			String url = "http://service.vendor.example:8088/queryUserDevices.do";
			mSwipeRefresh.setRefreshing(true);
			// A null builder means the request carries no form fields of its own.
			OkhttpUtils.postRequest(getActivity(), url, null, new CyHttpInterface() {
				@Override
				public void postResult(ResponseData result) {
					try {
						// The spinner is stopped before parsing, so it clears even when the lines
						// below throw.
						mSwipeRefresh.setRefreshing(false);
						// If the content is null, Gson returns null and the next access throws;
						// the generic catch swallows that and the previous list stays shown.
						DeviceList data = new Gson().fromJson(result.getContent(), DeviceList.class);
						if(DEBUG){
							Log.i(TAG, result.toString());
							Log.i(TAG, data.toString());
						}
						// A null list and a zero-size list are both treated as empty.
						if(data.getList() == null || data.getList().size() == 0){
							mEmptyView.setVisibility(View.VISIBLE);
							mSwipeList.setVisibility(View.GONE);
						} else {
							mEmptyView.setVisibility(View.GONE);
							mSwipeList.setVisibility(View.VISIBLE);
						}
						// Called for empty results too, so rows left from an earlier fetch are
						// cleared.
						mAdapter.resetData(data);
					} catch (JsonSyntaxException e) {
						if(DEBUG) Log.e(TAG, e.toString());
					} catch (Exception e) {
						if(DEBUG) Log.e(TAG, e.toString());
					}
				}
			});
		} else {
			mSwipeRefresh.setRefreshing(false);
		}
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()){
			case R.id.test:
				doTestActivate();
				break;
			default:
				break;
		}
	}

	private void doTestActivate(){
		// Builds an activation request from fixed test values instead of user input.
		FormEncodingBuilder formEncodingBuilder = new FormEncodingBuilder();
		formEncodingBuilder.add("deviceNo", "TEST001");
		formEncodingBuilder.add("deviceName", "MK-TEST001");
		formEncodingBuilder.add("deviceUserName", "USER001");
		formEncodingBuilder.add("devicePwd", "123456");
		formEncodingBuilder.add("action", "activeDevice");
		// The same timestamp goes into the time field and into the signature string, so both must
		// use this one value.
		long currentTime = System.currentTimeMillis();
		formEncodingBuilder.add("time", "" + currentTime);
		// A single zone entry is serialized by Gson into a one-element JSON array.
		DefenceList.ListEntity entity = new DefenceList.ListEntity();
		entity.setZoneLoc("测试地址");
		entity.setZoneName("漕河泾");
		entity.setZonePhone("10000000000");
		entity.setZoneContactor("Tester");
		entity.setZoneNo("zone001");
		Gson gson = new Gson();
		ArrayList<DefenceList.ListEntity> list = new ArrayList<>();
		list.add(entity);
		String userid = Utility.getSpData(getContext(), "userId");
		String token = Utility.getSpData(getContext(), "token");
		String android_id = Settings.Secure.getString(getActivity().getContentResolver(), Settings.Secure.ANDROID_ID);
		// The JSON is built once and reused for the zoneList field and the signature, so the two
		// match exactly.
		String json = gson.toJson(list);
		formEncodingBuilder.add("zoneList", json);
		// The signature input joins the action, Android ID, name, number, password, user name,
		// version string, time, token, user id, zone JSON and a constant suffix in this fixed
		// order. Changing any value or the order changes the MD516 digest sent as sign.
		StringBuilder sb = new StringBuilder();
		sb.append("activeDevice").append(android_id);
		sb.append("MK-TEST001").append("TEST001").append("123456").append("USER001");
		sb.append("1.0.0").append(currentTime).append(token).append(userid).append(json).append("SIGN_SECRET_PLACEHOLDER");
		formEncodingBuilder.add("sign", MD516.Md5(sb.toString()));
		String url = "http://192.168.3.80:8080/yunjing/channelInter/service.go";
		// The response is only logged and no UI changes.
		OkhttpUtils.postRequest(getContext(), url, formEncodingBuilder, new CyHttpInterface() {
			@Override
			public void postResult(ResponseData result) {
				if(DEBUG) Log.e(TAG, result.toString());
			}
		});
	}
	@Override
	public void onRightClick(String deviceno, int state, int operator) {
		if(DEBUG) Log.i(TAG, "deviceno:" + deviceno);
		// State values come from the adapter, each selects one action, and unknown values are
		// ignored.
		switch (state){
			case -1:	//通道操作
				ChannelListActivity.startChannelList(getContext(), deviceno, operator);
				break;
			case 2:			//一键布防
				loadOn(deviceno);
				break;
			case 3:		//一键撤防
				loadOff(deviceno);
				break;
			case -2:		//解绑设备
				// Drops the current row views and re-attaches the adapter so the list rebuilds its
				// rows before the unbind request is sent.
				mSwipeList.removeAllViewsInLayout();
				mSwipeList.setAdapter(mAdapter);
				doUnbindDevice(deviceno);
				break;
			case 0:
				addToCollection(deviceno);		//设备收藏
				break;
			case 5:
				// Must be set before checkPwdDialog, whose confirm handler reads this field at
				// click time instead of taking it as a parameter.
				userTypeLoad = operator;
				checkPwdDialog(deviceno);		//密码验证
				break;
			case 4:
				cancelAlarm(deviceno);
				break;
			default:
				break;
		}
	}

	@Override
	public void onEditDevice(String deviceno, String devicename) {
		// Rebuilds the rows the same way as the unbind case before the edit page opens.
		mSwipeList.removeAllViewsInLayout();
		mSwipeList.setAdapter(mAdapter);
		EditDeviceActivity.startEditDevicePage(getContext(), deviceno, devicename);
	}

	private void doUnbindDevice(String deviceNo){
		// Nothing happens when offline or when deviceNo is empty, and no toast is shown, unlike
		// loadOn.
		if(isNetConneted() && !TextUtils.isEmpty(deviceNo)){
			FormEncodingBuilder formEncodingBuilder = new FormEncodingBuilder();
			formEncodingBuilder.add("deviceNo", deviceNo);
			String url = "http://service.vendor.example:8088/service/unbindDevice.do";
			OkhttpUtils.postRequest(getContext(), url, formEncodingBuilder, new CyHttpInterface() {
				@Override
				public void postResult(ResponseData result) {
					// Only 10000 counts as success. On success other subscribers are told through
					// AddDeviceSuccess and this list reloads.
					if(result.getCode() == 10000){
						showToast("删除设备成功!");
						Gato.getBus().post(new AddDeviceSuccess());
						loadData();
					} else {
						// The server's description is preferred, with the generic error string as
						// a fallback.
						if(TextUtils.isEmpty(result.getDesc())){
							showToast(getString(R.string.friendly_error_toast));
						} else {
							showToast(result.getDesc());
						}
					}
				}
			});
		}
	}

	@Override
	public void onDeleteCollection(String collectId, String deviceNo) {
		deleteCollection(collectId, deviceNo);
	}

	private void addToCollection(String deviceNo){
		final String url = "http://service.vendor.example:8088/service/addCollects.do";
		FormEncodingBuilder feb = new FormEncodingBuilder();
		feb.add("deviceNo", deviceNo);
		// A progress dialog is shown until the callback dismisses it.
		showDialog();
		OkhttpUtils.postRequest(getContext(), url, feb, new CyHttpInterface() {
			@Override
			public void postResult(ResponseData result) {
				if(DEBUG && result != null) Log.i(TAG, "result:" + result.toString());
				dismissDialog();
				// A null result is treated as failure; this callback checks for null, unlike the
				// unbind callback.
				if(result != null && result.getCode() == 10000){
					Gato.getBus().post(new AddCollectionEvent());
					showToast("成功添加到收藏!");
					loadData();
				} else {
					if(result != null && !TextUtils.isEmpty(result.getDesc())){
						Toast.makeText(getContext(), result.getDesc(), Toast.LENGTH_SHORT).show();
					} else {
						Toast.makeText(getContext(), getString(R.string.friendly_error_toast), Toast.LENGTH_SHORT).show();
					}
				}
			}
		});
	}

	private void deleteCollection(String collectId, String deviceNo){
		final String url = "http://service.vendor.example:8088/service/cancelCollects.do";
		FormEncodingBuilder feb = new FormEncodingBuilder();
		feb.add("collectId", collectId);
		feb.add("deviceNo", deviceNo);
		showDialog();
		OkhttpUtils.postRequest(getContext(), url, feb, new CyHttpInterface() {
			@Override
			public void postResult(ResponseData result) {
				if(DEBUG && result != null) Log.i(TAG, "result:" + result.toString());
				dismissDialog();
				if(result != null && result.getCode() == 10000){
					// Cancelling posts the same AddCollectionEvent as adding, not
					// DelCollectionEvent.
					Gato.getBus().post(new AddCollectionEvent());
					showToast("取消收藏成功!");
					loadData();
				} else {
					if(result != null && !TextUtils.isEmpty(result.getDesc())){
						Toast.makeText(getContext(), result.getDesc(), Toast.LENGTH_SHORT).show();
					} else {
						Toast.makeText(getContext(), getString(R.string.friendly_error_toast), Toast.LENGTH_SHORT).show();
					}
				}
			}
		});
	}

	@Subscribe
	public void onAddDeviceSuccess(AddDeviceSuccess event){
		loadData();
	}

	@Override
	public void onRefresh() {
		loadData();
	}

	/**
	 * Created on the first showUpdateDialog call and reused afterwards.
	 */
	private AlertDialog mUpdateDialog;

	private void checkUpdate(Context context){
		if(isNetConneted()){
			FormEncodingBuilder feb = new FormEncodingBuilder();
			feb.add("appVersion", "1.5.0");
			String url = "http://service.vendor.example:8088/start.do";
			OkhttpUtils.postRequest(context, url, feb, new CyHttpInterface() {
				@Override
				public void postResult(ResponseData msg) {
					try{
						// Only code 1 leads to a dialog, and all other codes are ignored.
						// optString returns an empty string for a missing key, and
						// showUpdateDialog then rejects it.
						if(msg.getCode() != 0){
							if(msg.getCode() == 1) {
								JSONObject jsonObject = new JSONObject(msg.getContent());
								String content = jsonObject.optString("content");
								final String url = jsonObject.optString("url");
								showUpdateDialog(content, url);
							}
						}
					} catch (JSONException e){
						if(DEBUG) Log.e(TAG, e.toString());
					} catch (NullPointerException e){
						if(DEBUG) Log.e(TAG, e.toString());
					}
				}
			});
		}
	}

	protected void showUpdateDialog(String content, String url){
		// Returns without showing anything when the fragment is detached or either string is
		// empty.
		if(isDetached() || TextUtils.isEmpty(content) || TextUtils.isEmpty(url))
			return;
		// The buttons are wired only when the dialog is first created.
		if(mUpdateDialog == null){
			AlertDialog.Builder builder = new AlertDialog.Builder(getContext())
					.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							Uri uri = Uri.parse(url);
							Intent intent = new Intent(Intent.ACTION_VIEW, uri);
							// NEW_TASK lets the view intent start its own task.
							intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							startActivity(intent);
						}
					})
					.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
						}
					});
			mUpdateDialog = builder.create();
			mUpdateDialog.setCancelable(true);
		}
		// Semicolons become line breaks with no trailing newline: "a;b;c" gives "a\nb\nc". split
		// drops trailing empty pieces, so "a;b;" gives "a\nb".
		String[] cs = content.split(";");
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < cs.length; i++) {
			sb.append(cs[i]);
			if(i != cs.length - 1) sb.append("\n");
		}
		mUpdateDialog.setTitle("版本升级");
		mUpdateDialog.setMessage(sb.toString());
		mUpdateDialog.show();
	}

	@Subscribe
	public void onDelCollectionEvent(DelCollectionEvent event){
		if(DEBUG) Log.d(TAG, "取消收藏设备!");
		loadData();
	}

	@Subscribe
	public void onModDeviceEvent(ModDeviceEvent event){
		loadData();
	}

	@Subscribe
	public void onLoginChangeEvent(LoginChangeEvent event){
		// mAdapter is null until initView runs, so no reload is attempted before the view exists.
		if(mAdapter != null) loadData();
	}

	AlertDialog mLoadonDialog; //一键布防框

	/**
	 * Static, so it is shared by loadOn, loadOff, checkPwdDialog and every instance of this class.
	 * The confirm handlers read it at click time and act on whichever device was passed last to
	 * any of the three.
	 */
	private static volatile String deviceNoLoad;

	EditText mLoadonPwdInput;

	private void loadOn(final String deviceNo){
		// Set before the dialog is shown, because the reused dialog's confirm handler reads this
		// field and not the parameter.
		deviceNoLoad = deviceNo;
		if(Utility.isNetworkConnected(getContext())){
			// The dialog and its input field are built on the first call only, and later calls
			// reuse both.
			if (mLoadonDialog == null) {
				AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
				builder.setTitle("一键布防");
				builder.setNegativeButton(R.string.cancel,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								dialog.cancel();
							}
						});
				View view = LayoutInflater.from(getContext()).inflate(R.layout.alert_dialog_input, null);
				builder.setView(view);
				mLoadonPwdInput = (EditText) view.findViewById(R.id.input);
				builder.setPositiveButton(R.string.confirm,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								String pwd = mLoadonPwdInput.getText().toString();
								if (TextUtils.isEmpty(pwd)) {
									Toast.makeText(getContext(),
											"请输入设备密码再进行操作!",
											Toast.LENGTH_SHORT)
											.show();
								} else {

									FormEncodingBuilder formEncodingBuilder = new FormEncodingBuilder();
									formEncodingBuilder.add("pwd", pwd);
									// Arming sends istate 2, while loadOff sends 1 to the same
									// endpoint.
									formEncodingBuilder.add("istate", "2");
									formEncodingBuilder.add("deviceNo", deviceNoLoad);
									showDialog();
									OkhttpUtils.postRequest(getContext(), "http://service.vendor.example:8088/service/deviceDefence.do", formEncodingBuilder, new CyHttpInterface() {
										@Override
										public void postResult(ResponseData result) {
											dismissDialog();
											// The result is not null-checked here.
											if (result.getCode() == 10000) {
												AlertDialog.Builder alertDialog = new AlertDialog.Builder(getContext()).setTitle("提示")
														.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
															@Override
															public void onClick(DialogInterface dialog, int which) {
																showDialog();
																// After the success notice is confirmed, a progress
																// dialog shows for 12000 ms (12 s) and then both
																// close, posted through the list view's handler.
																mSwipeList.postDelayed(new Runnable() {
																	@Override
																	public void run() {
																		dismissDialog();
																		dialog.cancel();
																	}
																}, 12000);
															}
														});
												alertDialog.setMessage("恭喜您布防成功!\n后台可能需要几分钟响应时间，请您稍后查看!");
												alertDialog.show();
											} else {
												if (TextUtils.isEmpty(result.getDesc())) {
													Toast.makeText(getContext(), R.string.friendly_error_toast, Toast.LENGTH_SHORT).show();
												} else {
													Toast.makeText(getContext(), result.getDesc(), Toast.LENGTH_SHORT).show();
												}
											}
										}
									});
									// The input dialog closes as soon as the request is sent,
									// without waiting for the response.
									dialog.cancel();
								}
							}
						});
				mLoadonDialog = builder.create();
			}
			mLoadonDialog.show();
			// Cleared after showing so the reused dialog does not keep the previous password.
			mLoadonPwdInput.setText("");
			mLoadonPwdInput.requestFocus();
		} else
			Toast.makeText(getContext(), R.string.network_not_connected, Toast.LENGTH_SHORT).show();

	}

	EditText mLoadoffPwdInput;
	AlertDialog mLoadoffDialog; //一键撤防框


	/**
	 * Mirrors loadOn with its own dialog and input, sending istate 1 and a different success
	 * message.
	 */
	private void loadOff(String deviceNo){
		deviceNoLoad = deviceNo;
		if(Utility.isNetworkConnected(getContext())) {
			if (mLoadoffDialog == null) {
				AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
				builder.setTitle("一键撤防");
				builder.setNegativeButton(R.string.cancel,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								dialog.cancel();
							}
						});
				View view = LayoutInflater.from(getContext()).inflate(R.layout.alert_dialog_input, null);
				builder.setView(view);
				mLoadoffPwdInput = (EditText) view.findViewById(R.id.input);
				builder.setPositiveButton(R.string.confirm,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								String pwd = mLoadoffPwdInput.getText().toString();
								if (TextUtils.isEmpty(pwd)) {
									Toast.makeText(getContext(),
											"请输入设备密码再进行操作!",
											Toast.LENGTH_SHORT)
											.show();
								} else {
									FormEncodingBuilder formEncodingBuilder = new FormEncodingBuilder();
									formEncodingBuilder.add("pwd", pwd);
									formEncodingBuilder.add("istate", "1");
									formEncodingBuilder.add("deviceNo", deviceNoLoad);
									showDialog();
									OkhttpUtils.postRequest(getContext(), "http://service.vendor.example:8088/service/deviceDefence.do", formEncodingBuilder, new CyHttpInterface() {
										@Override
										public void postResult(ResponseData result) {
											dismissDialog();
											if (result.getCode() == 10000) {
												AlertDialog.Builder alertDialog = new AlertDialog.Builder(getContext()).setTitle("提示")
														.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
															@Override
															public void onClick(DialogInterface dialog, int which) {
																showDialog();
																mSwipeList.postDelayed(new Runnable() {
																	@Override
																	public void run() {
																		dismissDialog();
																		dialog.cancel();
																	}
																}, 12000);
															}
														});
												alertDialog.setMessage("恭喜您撤防成功!\n后台可能需要几分钟响应时间，请您稍后查看!");
												alertDialog.show();
											} else {
												if (TextUtils.isEmpty(result.getDesc())) {
													Toast.makeText(getContext(), R.string.friendly_error_toast, Toast.LENGTH_SHORT).show();
												} else {
													Toast.makeText(getContext(), result.getDesc(), Toast.LENGTH_SHORT).show();
												}
											}
										}
									});
									dialog.cancel();
								}
							}
						});
				mLoadoffDialog = builder.create();
			}
			mLoadoffDialog.show();
			mLoadoffPwdInput.setText("");
			mLoadoffPwdInput.requestFocus();
		} else
			Toast.makeText(getContext(), R.string.network_not_connected, Toast.LENGTH_SHORT).show();
	}

	/**
	 * 消警
	 * @param deviceNo
     */
	private void cancelAlarm(String deviceNo){
		// Sends one request with no dialog, and success only shows a toast without reloading the
		// list.
		if(Utility.isNetworkConnected(getContext())){
			FormEncodingBuilder formEncodingBuilder = new FormEncodingBuilder();
			formEncodingBuilder.add("deviceNo", deviceNo);
			showDialog();
			OkhttpUtils.postRequest(getContext(), "http://service.vendor.example:8088/service/deviceHandleWaring.do", formEncodingBuilder, new CyHttpInterface() {
				@Override
				public void postResult(ResponseData result) {
					dismissDialog();
					if(result.getCode() == 10000){
						Toast.makeText(getContext(), "恭喜您消警成功", Toast.LENGTH_SHORT).show();
					} else {
						if(TextUtils.isEmpty(result.getDesc())){
							Toast.makeText(getContext(), R.string.friendly_error_toast, Toast.LENGTH_SHORT).show();
						} else {
							Toast.makeText(getContext(), result.getDesc(), Toast.LENGTH_SHORT).show();
						}
					}
				}
			});
		} else
		Toast.makeText(getContext(), R.string.network_not_connected, Toast.LENGTH_SHORT).show();
	}

	EditText mCheckPwdInput;
	/**
	 * Holds the operator value from onRightClick state 5 until the password dialog's confirm
	 * handler reads it.
	 */
	int userTypeLoad;
	AlertDialog mCheckPwdDialog;
	/**
	 * Sends the entered password with the shared device number and userTypeLoad to the bind
	 * endpoint, then reloads the list on success.
	 */
	private void checkPwdDialog(String deviceNo){
		deviceNoLoad = deviceNo;
		if(Utility.isNetworkConnected(getContext())) {
			if (mCheckPwdDialog == null) {
				AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
				builder.setTitle("验证密码");
				builder.setNegativeButton(R.string.cancel,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								dialog.cancel();
							}
						});
				View view = LayoutInflater.from(getContext()).inflate(R.layout.alert_dialog_input, null);
				builder.setView(view);
				mCheckPwdInput = (EditText) view.findViewById(R.id.input);
				builder.setPositiveButton(R.string.confirm,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								String pwd = mCheckPwdInput.getText().toString();
								if (TextUtils.isEmpty(pwd)) {
									Toast.makeText(getContext(),
											"请输入设备密码!",
											Toast.LENGTH_SHORT)
											.show();
								} else {
									FormEncodingBuilder formEncodingBuilder = new FormEncodingBuilder();
									formEncodingBuilder.add("devicePwd", pwd);
									formEncodingBuilder.add("deviceNo", deviceNoLoad);
									// Read at click time, so it reflects the last state-5 action
									// rather than the moment the dialog opened.
									formEncodingBuilder.add("userType", "" + userTypeLoad);
									showDialog();
									OkhttpUtils.postRequest(getContext(), "http://service.vendor.example:8088/service/bindDevice.do", formEncodingBuilder, new CyHttpInterface() {
										@Override
										public void postResult(ResponseData result) {
											dismissDialog();
											if (result.getCode() == 10000) {
												Toast.makeText(getContext(), "您的密码正确!", Toast.LENGTH_SHORT).show();
												loadData();
											} else {
												if (TextUtils.isEmpty(result.getDesc())) {
													Toast.makeText(getContext(), R.string.friendly_error_toast, Toast.LENGTH_SHORT).show();
												} else {
													Toast.makeText(getContext(), result.getDesc(), Toast.LENGTH_SHORT).show();
												}
											}
										}
									});
									// Closed right after sending, like the arm and disarm dialogs.
									dialog.cancel();
								}
							}
						});
				mCheckPwdDialog = builder.create();
			}
			mCheckPwdDialog.show();
			mCheckPwdInput.setText("");
			mCheckPwdInput.requestFocus();
		} else
			Toast.makeText(getContext(), R.string.network_not_connected, Toast.LENGTH_SHORT).show();
	}

	/**
	 * Builds a new dialog on every call and captures its parameters, so it does not use the shared
	 * deviceNoLoad or userTypeLoad. After confirm, the positive button's default dismissal closes
	 * it.
	 */
	private void showPwdConfirmDialog(String deviceName, String deviceNo, int userType){
		AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
		builder.setTitle("验证密码");
		builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
			}
		});
		View view = LayoutInflater.from(getContext()).inflate(R.layout.alert_dialog_pwdconfirm, null);
		builder.setView(view);
		TextView hint = (TextView) view.findViewById(R.id.pwdhint);
		final EditText inputpwd = (EditText) view.findViewById(R.id.input);
		// Uses the number when the name is empty: a name of "" and a number of "D1" put "D1" in
		// the hint.
		String hintName = "请验证" + (TextUtils.isEmpty(deviceName) ? deviceNo : deviceName) + "的密码";
		hint.setText(hintName);
		builder.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				String pwd = inputpwd.getText().toString();
				if (TextUtils.isEmpty(pwd)) {
					showToast("请输入设备密码再进行操作!");
				} else {
					FormEncodingBuilder feb = new FormEncodingBuilder();
					feb.add("devicePwd", pwd);
					feb.add("deviceNo", deviceNo);
					feb.add("userType", "" + userType);
					showDialog();
					OkhttpUtils.postRequest(getContext(), "http://service.vendor.example:8088/service/bindDevice.do", feb, new CyHttpInterface() {
						@Override
						public void postResult(ResponseData result) {
							dismissDialog();
							if (result.getCode() == 10000) {
								showToast("验证密码成功!");
								loadData();
							} else {
								if (TextUtils.isEmpty(result.getDesc())) {
									Toast.makeText(getContext(), R.string.friendly_error_toast, Toast.LENGTH_SHORT).show();
								} else {
									Toast.makeText(getContext(), result.getDesc(), Toast.LENGTH_SHORT).show();
								}
							}
						}
					});
				}
			}
		});
		builder.create().show();
	}
	@Override
	public void onCheckPwd(String deviceName, String deviceNo, int userType) {
		// The adapter's password request goes to the per-call dialog, not the reused
		// checkPwdDialog.
		showPwdConfirmDialog(deviceName, deviceNo, userType);
	}
}
