/*
 * Builds the home screen of a security app: a looping banner pager with dot indicators, two
 * tappable counters for devices and zones, a three-column menu grid and the user's avatar.
 * onCreate wires the views from locally stored banners and the cached avatar URL, then fires
 * network posts for home data, an update check and pending device-password checks. Each reply
 * comes back through a CyHttpInterface callback that rewrites views or opens dialogs. The update
 * check may replace the stored banners and swap in a new BannerAdapter, after which the dots are
 * rebuilt to the new count. @Subscribe handlers reload home data or the avatar when login, device
 * or avatar events are posted.
 */
package com.cyvenia.security;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.drawee.view.SimpleDraweeView;
import com.cyvenia.data.BannerInfo;
import com.cyvenia.data.HomeData;
import com.cyvenia.data.ResponseData;
import com.cyvenia.db.BannerControl;
import com.cyvenia.eventbus.AddDeviceSuccess;
import com.cyvenia.eventbus.HeaderimgChangeEvent;
import com.cyvenia.eventbus.LoginChangeEvent;
import com.cyvenia.eventbus.LoginSuccessEvent;
import com.cyvenia.nets.CyHttpInterface;
import com.cyvenia.utils.OkhttpUtils;
import com.cyvenia.utils.Utility;
import com.cyvenia.viewPager.LoopViewPager;
import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GlaxyActivity extends BaseActivity implements View.OnClickListener {
    private SimpleDraweeView mDraweeView;
    private static final String TAG = "GlaxyActivity";
    private RecyclerView mGrid;
    private GridAdapter mMenuAdapter;
    /**
     * Final, so it is assigned in the instance initializer below; it advances the banner pager one
     * page whenever it receives MSG_CHANGE_BANNER_PAGE.
     */
    private final Handler mHandler;
    private LoopViewPager mViewPager;

    private TextView mDeviceCount;
    private TextView mDeviceZoneCount;

    /**
     * Server banners replace the local ones only when the reported version is greater than this;
     * with 1, a reply version of 2 replaces them, while 1 or a missing key (read as 0) keeps them.
     */
    private static final int DEFAULT_BANNER_VERSION=1;
    private BannerControl mBannerControl;
    private BannerAdapter mAdapter;
    private AlertDialog mDialog;
    private static  final boolean  DEBUG=true;
    private AlertDialog mUpdateDialog;
    private static final int SCROLL_TIME = 5000;
    /**
     * Message code that mHandler reacts to; any other code is ignored.
     */
    static final int MSG_CHANGE_BANNER_PAGE = 0x100;
    LinearLayout mDotsContainer;

    {
        // Runs before the constructor body, so the final handler exists before onCreate; the
        // no-argument Handler binds to the Looper of the thread that builds the activity.
        mHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case MSG_CHANGE_BANNER_PAGE:
                        // A single banner, or none, never advances, so nothing scrolls when there
                        // is nothing to scroll to.
                        if (mAdapter != null && mAdapter.getCount() > 1) {
                            // The next index wraps modulo the pager adapter's count plus two; for
                            // example, with a count of 3 and current item 4 the target is (4 + 1)
                            // % 5 = 0.
                            mViewPager.setCurrentItem((mViewPager.getCurrentItem() + 1) % (mViewPager
                                            .getAdapter
                                                    ().getCount() + 2));
                        }
                        break;
                }
            }
        };
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // initView must run before the three requests because their callbacks write into the views
        // it looks up.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_glaxy);
        initView();
        // onResume calls loadHomeInfo as well, so on first start the home data is requested twice.
        loadHomeInfo();
        checkUpdate(this);
        // Unlike the other requests, this one is sent without checking isNetConneted first.
        requestDeviceChangeInfo();
    }

    /**
     * Gap in dp before each dot except the first, converted to pixels by screen density; at
     * density 3.0 the 5 dp become 15 px.
     */
    final int mBannerPaddingDp=5;
    private void initView() {
        mDotsContainer = (LinearLayout) findViewById(R.id.ll_banner_dots);
        mViewPager = (LoopViewPager) findViewById(R.id.home_pager);
        mBannerControl = BannerControl.getInstance(this);
        // The pager starts from banners already saved through BannerControl, so it has content
        // before any network reply.
        mAdapter = new BannerAdapter(getSupportFragmentManager(), mBannerControl.getBannerData());
        mViewPager.setAdapter(mAdapter);

        mDeviceCount=(TextView)findViewById(R.id.device_count);
        mDeviceZoneCount=(TextView)findViewById(R.id.device_zonecount);
        mDeviceCount.setOnClickListener(this);
        mDeviceZoneCount.setOnClickListener(this);

        mGrid=(RecyclerView)findViewById(R.id.bottom_grid);
        // Three columns; the cell height set in ViewHolder sizes the grid to about two rows.
        GridLayoutManager gridLayoutManager = new GridLayoutManager(this,3);
        mGrid.setLayoutManager(gridLayoutManager);
        // These labels are only the first ones shown; updateHomeInfo later picks one of two label
        // arrays depending on the total device count.
        mMenuAdapter = new GridAdapter(getResources().getStringArray(R.array.galaxy_bottom_strs));
        mGrid.setAdapter(mMenuAdapter);

        // One dot per stored banner; it is rebuilt whenever the banner list is replaced.
        updateBannerIndicator(mBannerControl.getBannerData().size());

        mDraweeView=(SimpleDraweeView)findViewById(R.id.user_image);
        mDraweeView.setOnClickListener(this);
        // Shows the avatar from the cached URL right away; updateHomeInfo refreshes it once the
        // server replies.
        updateUserImage();

        setBannerAutoChange(false);

        mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // The selected position is compared directly with each dot's index, so a position
                // past the last dot leaves every dot unselected.
                for (int i = 0; i < mDotsContainer.getChildCount(); i++) {
                    ImageView iv = (ImageView) mDotsContainer.getChildAt(i);
                    if (i == position) {
                        iv.setImageResource(R.drawable.guide_pot_sel);
                    } else {
                        iv.setImageResource(R.drawable.guide_pot_nor);
                    }
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });



    }

    /**
     * Rebuilds the dots from scratch: the first is drawn selected, the rest unselected with left
     * padding; the row is hidden unless there are at least two dots.
     */
    private void updateBannerIndicator(int count) {
        int padding = (int) (mBannerPaddingDp * getResources().getDisplayMetrics().density);
        mDotsContainer.removeAllViews();
        for (int i = 0; i < count; i++) {
            ImageView img = new ImageView(GlaxyActivity.this);
            if (i == 0) {
                img.setImageResource(R.drawable.guide_pot_sel);
                img.setScaleType(ImageView.ScaleType.FIT_CENTER);
            } else {
                img.setImageResource(R.drawable.guide_pot_nor);
                img.setScaleType(ImageView.ScaleType.FIT_CENTER);
                img.setPadding(padding, 0, 0, 0);
            }
            mDotsContainer.addView(img);
        }
        // Zero or one banner hides the row, for example a count of 1 yields GONE and a count of 3
        // yields VISIBLE.
        if (mDotsContainer.getChildCount() <= 1) {
            mDotsContainer.setVisibility(View.GONE);
        } else {
            mDotsContainer.setVisibility(View.VISIBLE);
        }
    }


    public void setBannerAutoChange(boolean autoChange) {
        if (mHandler != null && mChangeBannerPageRunnable != null) {
        }
    }

    /**
     * Reads the URL saved by updateHomeInfo; an empty or missing value leaves whatever image is
     * already shown.
     */
    private void updateUserImage() {
        Log.i(TAG,"更新用户头像~");
        String url= Utility.getSpData(this,"USER_IMG_URL");
        if (!TextUtils.isEmpty(url)){
            mDraweeView.setImageURI(Uri.parse(url));
        }
    }


    @Override
    protected void onResume() {
        // Reloading on every resume keeps the counters and menu current after returning from the
        // pages this screen opens.
        super.onResume();
        loadHomeInfo();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.user_image:
                SettingsActivity.startSettingsActivity(this);
                break;
            case R.id.device_count:
                GalaxyDeviceActivity.startDevicePage(this);
                break;
            case R.id.device_zonecount:
                // Opens the same zone page as grid position 0, with the same title string.
                ChannelStateActivity.startPage(this,"防区管理");
                break;
            default:
                break;

        }
    }

    /**
     * Supplies grid cells whose label comes from mDataset and whose icon comes from RES_GRID_ITEMS
     * at the same position; taps are dispatched by adapter position in ViewHolder.
     */
    public class GridAdapter extends RecyclerView.Adapter<GridAdapter.ViewHolder> {

        private String[] mDataset;

        public String getItemName(int position){
            // Returns an empty string instead of throwing when the dataset is null or the position
            // is past its end, so the equals check in onClick is always made on a non-null string.
            return mDataset!=null&&position<mDataset.length?mDataset[position]:"";
        }

        /**
         * Sends a post with no form body only when a network is available; with no network nothing
         * happens and no message is shown.
         */
        private void cancelAllAlarm() {
            if (isNetConneted()){
                String url="http://cloud.example:8088/service/HandleAllWaring.do";
                OkhttpUtils.postRequest(GlaxyActivity.this, url, null, new CyHttpInterface() {
                    @Override
                    public void postResult(ResponseData result) {
                        // 10000 is the success code this class checks on every reply except the
                        // update check, which uses 1.
                        if (result.getCode()==10000){
                            showToast("恭喜您消警成功!");
                        }else{
                            showErrorToast(result.getDesc());
                        }
                    }
                });
            }
        }

        // Provide a suitable constructor (depends on the kind of dataset)
        public GridAdapter(String[] myDataset) {
            mDataset = myDataset;
        }

        /**
         * Swaps the label array and redraws every cell; updateHomeInfo calls it after each
         * home-data reply.
         */
        public void resetData(String[] data){
            mDataset=data;
            notifyDataSetChanged();
        }

        // Create new views (invoked by the layout manager)
        @Override
        public GridAdapter.ViewHolder onCreateViewHolder(ViewGroup parent,
                                                                 int viewType) {
            // create a new view
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.galaxy_bottom_txt, parent, false);
            ViewHolder vh = new ViewHolder(v);
            return vh;
        }

        // Replace the contents of a view (invoked by the layout manager)
        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {
            // - get element from your dataset at this position
            // - replace the contents of the view with that element
            holder.mTextView.setText(mDataset[position]);
            // Only the first RES_GRID_ITEMS.length cells get an icon; a cell past that keeps the
            // image from its layout or from the holder it was recycled from.
            if (position<RES_GRID_ITEMS.length){
                holder.mHeaderImg.setImageResource(RES_GRID_ITEMS[position]);
            }
        }

        // Return the size of your dataset (invoked by the layout manager)
        @Override
        public int getItemCount() {
            return mDataset.length;
        }

        // Provide a reference to the views for each data item
        public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener  {
            /**
             * Label view found in the inflated cell; the icon view sits beside it.
             */
            public TextView mTextView;
            private ImageView mHeaderImg;

            public ViewHolder(View v) {
                super(v);
                mTextView = (TextView) v.findViewById(R.id.title);
                mHeaderImg=(ImageView) v.findViewById(R.id.img);
                // Cell minimum height is half the grid's measured height minus the fab_margin
                // dimension, so two rows roughly fill it; a 600 px grid with a 16 px margin gives
                // 284 px, and before the grid is measured the value is not positive.
                v.setMinimumHeight(mGrid.getMeasuredHeight()/2-(int) getResources().getDimension(R.dimen.fab_margin));
                v.setOnClickListener(this);
            }

            @Override
            public void onClick(View v) {
                Log.i("GlaxyActivity","item id:"+mGrid.getChildViewHolder(v).getAdapterPosition());
                // Actions are bound to fixed positions, not to labels, so the label arrays must
                // keep this order: 0 zones, 1 devices, 2 alarm list, 3 cancel all alarms, 4
                // contact dialog.
                switch (mGrid.getChildViewHolder(v).getAdapterPosition()){
                    case 0:
                        ChannelStateActivity.startPage(GlaxyActivity.this,"防区管理");
                        break;
                    case 1:
                        // Position 1 opens the add-device page only when its label equals this
                        // exact text, otherwise the device list, so which label array is loaded
                        // decides where it leads.
                        if (mMenuAdapter.getItemName(mGrid.getChildViewHolder(v).getAdapterPosition()).equals("添加设备")){
                            AddDeviceActivity.startAddPage(GlaxyActivity.this);
                        }else{
                            GalaxyDeviceActivity.startDevicePage(GlaxyActivity.this);
                        }
                        break;
                    case 2:
                        GalaxyAlarmAllActivity.startAlarmPage(GlaxyActivity.this,-1);
                        break;
                    case 3:
                        cancelAllAlarm();
                        break;
                    case 4:
                        contactUs();
                        break;
                    default:
                        break;
                }
            }
        }
    }


    /**
     * Builds the dialog on the first tap and reuses the same instance afterwards; confirm places a
     * call through Utility.makeCall and cancel just closes it.
     */
    private void contactUs() {
        if (mDialog==null){
            AlertDialog.Builder builder=new AlertDialog.Builder(this);
            builder.setPositiveButton(getString(R.string.confirm), new DialogInterface.OnClickListener() {
                @Override
                public void onClick (final DialogInterface dialog,final int which) {
                    Utility.makeCall(GlaxyActivity.this,"4000000000");
                }
            });

            builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                @Override
                public void onClick (final DialogInterface dialog, final int which) {
                    dialog.cancel ();
                }
            });

            mDialog=builder.create();
            mDialog.setTitle("联系我们");
            mDialog.setMessage("拨打电话:4000000000");

            mDialog.show();
        }else{
            mDialog.show();
        }
    }

    /**
     * Reports a fixed appVersion field; a reply code of 1 with content and url opens the update
     * dialog, and, separately, a banner version above DEFAULT_BANNER_VERSION replaces the banners.
     */
    private void checkUpdate(Context context) {
        if (isNetConneted()){
            FormEncodingBuilder formEncodingBuilder=new FormEncodingBuilder();
            formEncodingBuilder.add("appVersion", "1.5.0");
            OkhttpUtils.postRequest(context, "http://cloud.example:8088/start.do", formEncodingBuilder, new CyHttpInterface() {
                @Override
                public void postResult(ResponseData msg) {
                    try{
                        // Parsed before the code is checked because the banner part is read from
                        // the same object whatever the code is.
                        JSONObject jsonObject=new JSONObject(msg.getContent());
                        if (msg.getCode()==1){
                            String content=jsonObject.optString("content");
                            String url=jsonObject.optString("url");
                            showUpdateDialog(content,url);
                        }
                        // optInt gives 0 when the key is absent or not a number, which falls into
                        // the branch that keeps the local banners.
                        int bversion=jsonObject.optInt("bverison");
                        Log.i(TAG, msg.getContent());
                        Log.i(TAG, "bversion:"+bversion);
                        if (bversion>DEFAULT_BANNER_VERSION){
                            JSONArray banner=jsonObject.optJSONArray("banners");
                            ArrayList<BannerInfo> bannerInfos=new ArrayList<BannerInfo>();
                            // If the banners array is missing, optJSONArray gives null and the
                            // NullPointerException catch ends the callback with the banners
                            // unchanged.
                            for (int index=0; index<banner.length();index++){
                                JSONObject bannerJson=(JSONObject)banner.get(index);
                                BannerInfo info=new BannerInfo();
                                info.fromJson(bannerJson);
                                bannerInfos.add(info);
                            }

                            // Saved banners are replaced only when at least one entry parsed,
                            // while the pager below is switched to the new list even when it is
                            // empty.
                            if (bannerInfos.size()>0){
                                mBannerControl.delBannerData();
                                mBannerControl.insertData(bannerInfos);
                            }
                            mAdapter = null;
                            // A fresh adapter has a different identity hash, so getItemId gives
                            // new ids and the pager builds new fragments instead of reusing the
                            // old adapter's.
                            mAdapter = new BannerAdapter(getSupportFragmentManager(), bannerInfos);
                            mViewPager.setAdapter(mAdapter);
                            updateBannerIndicator(bannerInfos.size());
                        }else{
                            Log.d(TAG,"local banner version bigger.");
                        }

                    }catch (JSONException e){

                    }catch (NullPointerException e){

                    }
                }
            });
        }
    }

    /**
     * Returns at once on empty content or url; otherwise the dialog is built on the first call and
     * reused, with only title and message set again.
     */
    protected void showUpdateDialog(String content,final String url){
        if (TextUtils.isEmpty(content) || TextUtils.isEmpty(url)){
            return;
        }

        if (mUpdateDialog==null){
            AlertDialog.Builder builder=new AlertDialog.Builder(this)
                    .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Uri uri = Uri.parse(url);
                            Intent intent = new Intent(Intent.ACTION_VIEW,uri);
                            // NEW_TASK lets the view intent open in whatever app handles the URI,
                            // in its own task.
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(intent);
                        }
                    }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                        }
                    });
            mUpdateDialog=builder.create();
            mUpdateDialog.setCancelable(true);
        }

        // Semicolons become line breaks, so "a;b;c" is shown as three lines; trailing empty pieces
        // are dropped by split, so "a;b;" gives two lines.
        String cs[]=content.split(";");
        StringBuilder sb=new StringBuilder();
        for (int i=0; i<cs.length; i++){
            sb.append(cs[i]);
            if (i!=cs.length-1){
                sb.append("\n");
            }
        }
        mUpdateDialog.setTitle("版本升级");
        mUpdateDialog.setMessage(sb.toString());
        mUpdateDialog.show();
    }

    /**
     * Called from onCreate, onResume and the login and add-device events; with no network it does
     * nothing and the views keep their last values.
     */
    private void loadHomeInfo() {
        String url="http://cloud.example:8088/queryIndexData.do";
        if (isNetConneted()){
            FormEncodingBuilder formEncodingBuilder=new FormEncodingBuilder();
            OkhttpUtils.postRequest(this, url, formEncodingBuilder, new CyHttpInterface() {
                @Override
                public void postResult(ResponseData result) {
                    // On success the reply content is parsed into HomeData and drawn; a JSON error
                    // is only logged and the screen keeps its previous values.
                    if (result.getCode() == 10000) {
                        try {
                            Log.d(TAG, result.getContent());
                            HomeData homeData=new HomeData();
                            homeData.fromJson(new JSONObject(result.getContent()));
                            updateHomeInfo(homeData);
                        } catch (JSONException e) {
                            Log.e(TAG,e.toString());
                        }
                    } else {
                        showErrorToast(result.getDesc());
                    }
                }
            });
        }
    }

    /**
     * Caches the head image URL and redraws the avatar from it; an empty URL clears the image
     * instead.
     */
    private void updateHomeInfo(HomeData data) {
        if (!TextUtils.isEmpty(data.getHeadImg())){
            Utility.setSpData(this,"USER_IMG_URL",data.getHeadImg());
            updateUserImage();
        }else{
            mDraweeView.setImageURI("");
        }

        if (!TextUtils.isEmpty(data.getNickName())){
            Utility.setSpData(this,"USERNICKNAME","");
        }

        // Each counter reads as a hint line followed by the number on a second line, which the
        // spans below color and size separately.
        String hintDevice="中心设备总数（台）\n";
        String hintZone="防区总数（个）\n";

        SpannableString device=new SpannableString(hintDevice+data.getDeviceCount());
        SpannableString zone=new SpannableString(hintZone+data.getDefenceCount());

        // Span ranges come from the hint length: for a hint of n characters and a count of 12, the
        // hint color covers 0 to n and the count color and size cover n to n + 2.
        device.setSpan(new ForegroundColorSpan(ContextCompat.getColor(this,R.color.device_home_counthint)), 0, hintDevice.length(),
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        device.setSpan(new ForegroundColorSpan(ContextCompat.getColor(this,R.color.device_home_count)), hintDevice.length(),
                device.length(),
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        // AbsoluteSizeSpan with dip set to true makes the number 24 dp high regardless of the
        // view's text size.
        device.setSpan(new AbsoluteSizeSpan(24, true), hintDevice.length(), device.length(),
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);


        zone.setSpan(new ForegroundColorSpan(ContextCompat.getColor(this,R.color.device_home_counthint)), 0, hintZone.length(),
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        zone.setSpan(new ForegroundColorSpan(ContextCompat.getColor(this,R.color.device_home_count)), hintZone.length(),
                zone.length(),
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        zone.setSpan(new AbsoluteSizeSpan(24, true), hintZone.length(), zone.length(),
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        mDeviceCount.setText(device);
        mDeviceZoneCount.setText(zone);

        // With no devices at all the grid uses the second label array, which also changes where
        // position 1 leads through getItemName.
        if (data.getAllDeviceCount()==0){
            mMenuAdapter.resetData(getResources().getStringArray(R.array.galaxy_bottom_strs_2));
        }else{
            mMenuAdapter.resetData(getResources().getStringArray(R.array.galaxy_bottom_strs));
        }

        Utility.setSpData(this, "USER_NICK_NAME", data.getNickName());
    }

    @Subscribe
    public void onHeaderimgChangeEvent(HeaderimgChangeEvent event){
        updateUserImage();
    }

    @Subscribe
    public void onLoginChangeEvent(LoginChangeEvent event){
        loadHomeInfo();
    }


    /**
     * Lists devices whose password must be confirmed and opens one dialog per entry with both a
     * name and a number, so several entries stack several dialogs.
     */
    private void requestDeviceChangeInfo() {
        Log.d(TAG,"requestDeviceChangeInfo");
        String url="http://cloud.example:8088/queryCheckPwdDevices.do";
        OkhttpUtils.postRequest(this, url,null, new CyHttpInterface() {
            @Override
            public void postResult(ResponseData result) {
                try{
                    Log.i(TAG,result.getContent());
                    JSONObject jsonObject=new JSONObject(result.getContent());
                    // A missing list gives null here, and the resulting exception is caught by the
                    // general catch and only logged.
                    JSONArray jsonArray=jsonObject.optJSONArray("list");
                    for (int index=0; index<jsonArray.length(); index++){
                        JSONObject object=jsonArray.getJSONObject(index);
                        String deviceNo=object.optString("deviceNo");
                        String deviceName=object.optString("deviceName");
                        int userType=object.optInt("userType");
                        Log.d(TAG,object.toString());
                        Log.d(TAG,"deviceNo:"+deviceNo);
                        Log.d(TAG,"deviceName:"+deviceName);
                        if (!TextUtils.isEmpty(deviceName)&&!TextUtils.isEmpty(deviceNo)){
                            showPwdConfirmDialog(deviceName,deviceNo,userType);
                        }
                    }
                }catch (JSONException e){
                    Log.e(TAG,e.toString());
                }catch (Exception e1){
                    Log.e(TAG,e1.toString());
                }
            }
        });
    }
    /**
     * Builds a new dialog on every call; confirm sends the typed password with the device number
     * and user type, and an empty entry shows a toast without sending.
     */
    private void showPwdConfirmDialog(String deviceName,final String deviceNo,final int userType) {
        AlertDialog.Builder builder=new AlertDialog.Builder(this);
        builder.setTitle("验证密码");
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
             }
        });

        View view=LayoutInflater.from(this).inflate(R.layout.alert_dialog_pwdconfirm,null);
        builder.setView(view);
        TextView hint=(TextView)view.findViewById(R.id.pwdhint);
        final EditText inputpwd=(EditText)view.findViewById(R.id.input);

        // Names the device by its name, or by its number when the name is empty.
        String hintName="请验证"+(TextUtils.isEmpty(deviceName)?deviceNo:deviceName)+"的密码";

        hint.setText(hintName);
        builder.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String pwd = inputpwd.getText().toString();
                if (TextUtils.isEmpty(pwd)) {
                    showToast("请输入设备密码再进行操作!");
                } else {
                    FormEncodingBuilder formEncodingBuilder = new FormEncodingBuilder();
                    formEncodingBuilder.add("devicePwd", pwd);
                    formEncodingBuilder.add("deviceNo", deviceNo);
                    // userType is sent as its decimal string, for example 2 becomes "2".
                    formEncodingBuilder.add("userType", userType + "");
                    // The progress dialog shown here is closed in the reply callback, whatever the
                    // result.
                    showDialog();
                    OkhttpUtils.postRequest(GlaxyActivity.this, "http://cloud.example:8088/service/bindDevice.do",
                            formEncodingBuilder, new CyHttpInterface() {
                        @Override
                        public void postResult(ResponseData result) {
                            dismissDialog();
                            if (result.getCode() == 10000) {
                                showToast("验证密码成功!");
                            } else {
                                // A failure reply with no description falls back to the generic
                                // friendly_error_toast text.
                                if (TextUtils.isEmpty(result.getDesc())){
                                    Toast.makeText(GlaxyActivity.this, R.string.friendly_error_toast, Toast.LENGTH_SHORT).show();
                                }else{
                                    Toast.makeText(GlaxyActivity.this, result.getDesc(), Toast.LENGTH_SHORT).show();
                                }
                            }
                        }
                    });

                }
            }
        });

        builder.create().show();
    }


    @Subscribe
    public void onAddDeviceSuccess(AddDeviceSuccess event){
        Log.i(TAG, "AddDeviceSuccess");
        loadHomeInfo();
    }

    @Subscribe
    public void onLoginSuccessEvent(LoginSuccessEvent event){
        loadHomeInfo();
    }

    /**
     * Pages the banners for the loop pager; it keeps its own copy of the list and remembers which
     * fragment the pager last marked as primary.
     */
    public class BannerAdapter extends FragmentPagerAdapter {
        ArrayList<BannerInfo> mBanner=new ArrayList<BannerInfo>();
        private BannerFragment mCurrentFragment;

        public BannerAdapter(FragmentManager fm, List<BannerInfo> bannerData) {
            super(fm);
            if (bannerData!=null){
                // Copying means later changes to the caller's list do not reach the pager until
                // updateBannerData is called.
                mBanner.addAll(bannerData);
            }
        }

        /**
         * Replaces the list, pushes it to the current fragment so the visible page updates at
         * once, then notifies the pager; a null list changes nothing.
         */
        public void updateBannerData(final List<BannerInfo> bannerData) {
            if (bannerData != null){
                mBanner.clear();
                mBanner.addAll(bannerData);
                final BannerFragment bannerFragment = getPrimaryItem();
                if (bannerFragment != null) {
                    bannerFragment.updateBannerDatas(mBanner);
                }
                notifyDataSetChanged();
            }
        }

        @Override
        public void setPrimaryItem(ViewGroup container, final int position, final Object object) {
            super.setPrimaryItem(container, position, object);
            // The cast holds because getItem only ever returns BannerFragment instances.
            mCurrentFragment = (BannerFragment) object;
        }

        public BannerFragment getPrimaryItem() {
            return mCurrentFragment;
        }

        @Override
        public int getCount() {
            // Counts only the real banners; the loop pager maps its own positions onto this count.
            return mBanner.size();
        }

        // the pages of a new adapter (the server's banners) must not take over the fragments
        // the replaced adapter left in the FragmentManager under the same item ids
        @Override
        public long getItemId(int position) {
            // Puts the adapter's identity hash in the upper 32 bits and the position in the lower
            // bits; a hash of 0x1234 and position 2 give 0x0000123400000002.
            return ((long) System.identityHashCode(this) << 32) + position;
        }

        @Override
        public Fragment getItem(final int position) {
            // Converts the loop pager's position into an index in the list; every fragment gets
            // the whole list along with its own index.
            return BannerFragment.newInstance(LoopViewPager.toRealPosition(position, mBanner.size()),
                    mBanner);
        }
    }

    /**
     * Posting this runnable sends MSG_CHANGE_BANNER_PAGE to mHandler, which moves the pager
     * forward one page.
     */
    private Runnable mChangeBannerPageRunnable = new Runnable() {
        @Override
        public void run() {
            mHandler.sendEmptyMessage(MSG_CHANGE_BANNER_PAGE);
        }
    };
    /**
     * Icons by grid position; with five entries only the first five cells get an icon in
     * onBindViewHolder.
     */
    int[] RES_GRID_ITEMS=new int[]{
            R.drawable.home_one,
            R.drawable.home_two,
            R.drawable.home_three,
            R.drawable.home_four,
            R.drawable.home_six
    };
}
