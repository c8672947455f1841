/*
 * Shows a paged list of alarm records fetched from a server, with swipe-to-refresh and load-more
 * paging. loadData builds a form request with a page number and an optional unhandled-only filter,
 * and its callback appends the returned page to mData, stores the page info in mPage, and shows or
 * hides the footer. The adapter binds rows from mData, and tapping a row opens the alarm-handling
 * screen unless the device is offline. The @Subscribe methods update a row after it is handled
 * elsewhere, and reload page one after a login change. Load-more sends nothing until a first
 * response has set mPage.
 */
package com.cyvenia.security;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.cyvenia.data.AlarmList;
import com.cyvenia.data.ResponseData;
import com.cyvenia.eventbus.AlarmDealSuccessEvent;
import com.cyvenia.eventbus.LoginChangeEvent;
import com.cyvenia.nets.CyHttpInterface;
import com.cyvenia.ui.AnimRFRecyclerView;
import com.cyvenia.utils.OkhttpUtils;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.cydario.rfview.manager.AnimRFLinearLayoutManager;
import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.otto.Subscribe;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;

public class FragmentGalaxyAlarm extends BaseFragment implements SwipeRefreshLayout.OnRefreshListener {
    private final static String TAG="FragmentGalaxyAlarm";
    private final static boolean DEBUG=true;
    private AnimRFRecyclerView mRecylerView;
    private SwipeRefreshLayout mSwipeRefresh;
    /**
     * Single list shared by the network callback, the adapter's row count and binding, and
     * updateEntity. A pull refresh clears it and each response appends one page to it.
     */
    private ArrayList<AlarmList.PageEntity.ResultListEntity> mData=new ArrayList<>();
    private AlarmAdapter mAlarmAdapter;
    /**
     * Page info from the latest response. It stays null until then, and the response may also set
     * it back to null. It drives the load-more guard, the footer and the empty-list toast.
     */
    private AlarmList.PageEntity mPage;
    private View mFooter;
    private final static String TIME_FORMAT="yyyy-MM-dd HH:mm:ss";
    /**
     * Starts at -1 and is replaced by the ALARM_TYPE argument in onCreateView. A value of 0 adds
     * the istate=0 filter, and -1 selects the "no alarm records" toast text.
     */
    private int mCurrentState=-1;
    public final static String ALARM_TYPE="ALARM_TYPE";
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view=View.inflate(getActivity(), R.layout.fragment_galaxy_alarm,null);
        Log.i(TAG,"mCurrentState:"+mCurrentState);
        // Needs arguments to be set, as GalaxyAlarmAllActivity does. The log line above always
        // prints the initial -1 because it runs before this assignment.
        mCurrentState=getArguments().getInt(ALARM_TYPE);
        initView(view);
        return view;
    }

    private void initView(View view){
        mSwipeRefresh= (SwipeRefreshLayout) view.findViewById(R.id.alarm_swipe);
        mSwipeRefresh.setOnRefreshListener(this);
        mSwipeRefresh.setColorSchemeResources(R.color.loading_progress_color_1,R.color.loading_progress_color_2,R.color.loading_progress_color_3);
        mRecylerView= (AnimRFRecyclerView) view.findViewById(R.id.alarmlist);
        mRecylerView.setLayoutManager(new AnimRFLinearLayoutManager(getActivity()));
        mFooter= LayoutInflater.from(getContext()).inflate(R.layout.footer_view,null);
        mRecylerView.addFootView(mFooter);
        mRecylerView.setHeaderImageMinAlpha(0.6f);
        mRecylerView.setHasFixedSize(true);
        // Only load-more is handled here. Pull-to-refresh comes from the SwipeRefreshLayout
        // through this fragment's onRefresh.
        mRecylerView.setLoadDataListener(new AnimRFRecyclerView.LoadDataListener() {
            @Override
            public void onRefresh() {

            }

            @Override
            public void onLoadMore() {
                // The new thread only posts back to the list's UI queue, so loadData still runs on
                // the main thread.
                new Thread(new MyRunnable(false)).start();
            }
        });
        mRecylerView.setRefreshEnable(true);
        // The first load counts as a pull refresh, so it asks for page 1 before mPage exists.
        loadData(true,mCurrentState);
    }

    //刷新完成
    public void refreshComplate(){
        // Needs an adapter to be set already, which happens only after the first response.
        // loadMoreComplate checks for this and this method does not.
        mRecylerView.getAdapter().notifyDataSetChanged();
    }

    /**
     * load more 完成
     */
    public void loadMoreComplate() {
        if(mRecylerView.getAdapter()!=null){
            mRecylerView.getAdapter().notifyDataSetChanged();
        }
    }

    /**
     * Without a network connection this only ends the refresh. A load-more call
     * (isPullRefresh false) sends nothing before a page has arrived. A pull refresh empties mData
     * before the request is sent.
     */
    private void loadData(boolean isPullRefresh,int state){
        if(!isNetConneted()){
            mSwipeRefresh.setRefreshing(false);
            return;
        }
        String url="http://alarm-server.example:8088/queryWarningsPage.do";
        FormEncodingBuilder formEncodingBuilder=new FormEncodingBuilder();
        // Only state 0 adds the filter. Any other value, including -1, requests every state.
        if(state==0){
            formEncodingBuilder.add("istate","0");
        }
        // Clears the list and notifies the adapter before sending, so the list is empty while page
        // 1 loads.
        if(isPullRefresh){
            mData.clear();
            if(mAlarmAdapter!=null){
                mAlarmAdapter.notifyDataSetChanged();
            }
            formEncodingBuilder.add("pn","1");
        }else{

            // Example: with currentPage 3 and totalPages 3 nothing is sent. With currentPage 1 of
            // 3, pn is set to 2 below.
            if(mPage==null||mPage.getCurrentPage()>=mPage.getTotalPages()){
                if(mPage!=null&&mPage.getTotalPages()>0){
                }
                dismissDialog();
                return;
            }

            formEncodingBuilder.add("pn",""+(mPage.getCurrentPage()+1));
        }
        // Adds a random value so each request body differs, even for the same page.
        formEncodingBuilder.add("rn",""+Math.random());
        mSwipeRefresh.setRefreshing(true);
        OkhttpUtils.postRequest(getActivity(), url, formEncodingBuilder, new CyHttpInterface() {
            @Override
            public void postResult(ResponseData result) {
                // Parse errors are only logged, and the list keeps what it already showed.
                try{
                    mSwipeRefresh.setRefreshing(false);

                    // A null result or null content ends in one of the catch blocks below, and the
                    // spinner has already been stopped by then.
                    AlarmList alarmList=new Gson().fromJson(result.getContent(),AlarmList.class);

                    // The first response creates the adapter over mData. Later responses append to
                    // mData and call resetData so the adapter copies it again.
                    if(mAlarmAdapter==null){
                        if(alarmList.getPage()!=null&&alarmList.getPage().getResultList()!=null){
                            mData.addAll(alarmList.getPage().getResultList());
                        }
                        mAlarmAdapter=new AlarmAdapter(mData);
                        mRecylerView.setAdapter(mAlarmAdapter);
                    }else{
                        if(alarmList.getPage()!=null&&alarmList.getPage().getResultList()!=null){
                            mData.addAll(alarmList.getPage().getResultList());
                            mAlarmAdapter.resetData(mData);
                        }
                    }
                    // mPage is replaced even when the response has no page, so it can become null,
                    // which blocks load-more until the next pull refresh.
                    mPage=alarmList.getPage();

                    // Example: currentPage 2 of 5 keeps the footer visible, while 5 of 5 hides it
                    // and disables the list's refresh.
                    if(mPage!=null&&mPage.getCurrentPage() < mPage.getTotalPages()){
                        mRecylerView.setRefreshEnable(true);
                        mFooter.setVisibility(View.VISIBLE);
                    }else{
                        mRecylerView.setRefreshEnable(false);
                        mFooter.setVisibility(View.GONE);
                    }

                    loadMoreComplate();

                    // Runs when there is no page or the page count is zero. The text depends on
                    // whether the screen lists all alarms (-1) or only unhandled ones.
                    if(mPage==null||mPage.getTotalPages()==0){
                        if(mCurrentState==-1){
                            showToast("暂无报警记录!");
                        }else
                            showToast("暂无未处理报警!");
                    }

                    if(isPullRefresh){
                        mRecylerView.refreshComplate();
                    }

                }catch (JsonSyntaxException e){
                    Log.e(TAG,e.toString());
                }catch (NullPointerException e){
                    Log.e(TAG,e.toString());
                }catch (Exception e){
                    Log.e(TAG,e.toString());
                }
            }
        });
    }

    @Override
    public void onRefresh() {
        // loadData clears mData again on a pull refresh, so this clear is repeated there.
        mData.clear();
        if(mAlarmAdapter!=null){
            mAlarmAdapter.notifyDataSetChanged();
        }
        loadData(true,mCurrentState);
    }

    /**
     * Rows are counted and bound from the fragment's mData. The adapter's own data list is filled
     * only by the constructor and resetData.
     */
    private class AlarmAdapter extends RecyclerView.Adapter<AlarmAdapter.Holder>{

        ArrayList<AlarmList.PageEntity.ResultListEntity> data=new ArrayList<>();

        public AlarmAdapter(ArrayList<AlarmList.PageEntity.ResultListEntity> data){
            super();
            if(data!=null)
                this.data.addAll(data);
        }

        /**
         * Replaces the copy with the given list's contents and redraws every row.
         */
        public void resetData(ArrayList<AlarmList.PageEntity.ResultListEntity> data){
            this.data.clear();
            this.data.addAll(data);
            notifyDataSetChanged();
        }

        @Override
        public long getItemId(int position) {
            return super.getItemId(position);
        }

        @Override
        public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
            Holder holder=new Holder(LayoutInflater.from(getActivity()).inflate(R.layout.alarm_item,parent,false));
            holder.setIsRecyclable(true);
            return holder;
        }

        @Override
        public void onBindViewHolder(Holder holder, int position) {

            // Position indexes mData directly, so it must match getItemCount, which also reads
            // mData.
            final AlarmList.PageEntity.ResultListEntity itemData=mData.get(position);

            if(itemData!=null){

                // A missing or empty zone name shows as "--". Example: device A with no zone shows
                // "A:--".
                holder.alarmDeviceName.setText(itemData.getDevicename()+":"+(TextUtils.isEmpty(itemData.getZonename())?"--":itemData.getZonename()));

                SimpleDateFormat format=new SimpleDateFormat(TIME_FORMAT);

                try{
                    // Parses and re-formats with the same pattern. If parsing fails, the view
                    // keeps whatever text the reused holder had.
                    holder.alarmTime.setText(DateFormat.format(TIME_FORMAT,format.parse(itemData.getWARNDATE())));
                }catch (ParseException e){
                    Log.e(TAG,e.toString());
                }

                // Four known type codes each get a fixed label and any other code gets "--". An
                // empty or null type leaves the label unchanged.
                if(!TextUtils.isEmpty(itemData.getWARNTYPE())){
                    if(itemData.getWARNTYPE().equals("net")){
                        holder.alarm_type.setText("通讯异常");
                    }else if(itemData.getWARNTYPE().equals("dev")){
                        holder.alarm_type.setText("主机报警");
                    }else if(itemData.getWARNTYPE().equals("fence")){
                        holder.alarm_type.setText("入侵报警");
                    }else if(itemData.getWARNTYPE().equals("fire")){
                        holder.alarm_type.setText("火警");
                    }else{
                        holder.alarm_type.setText("--");
                    }
                }

                // States 0, 1 and 2 set text, colour, background and icon. Any other value leaves
                // the holder's previous look.
                switch (itemData.getISTATE()){
                    case 0:
                        //未处理
                        holder.alarmDeviceState.setText(getString(R.string.alarm_undone));
                        holder.alarm_state_img.setImageResource(R.drawable.alarm_undone_img);
                        holder.alarmDeviceState.setTextColor(ContextCompat.getColor(getContext(),R.color.alarm_undone_color));
                        holder.alarmDeviceState.setBackgroundResource(R.drawable.alarm_undone_txtbg);
                        break;
                    case 1:
                        //已处理
                        holder.alarmDeviceState.setText(getString(R.string.alarm_done));
                        holder.alarmDeviceState.setTextColor(ContextCompat.getColor(getContext(),R.color.alarm_done_color));
                        holder.alarmDeviceState.setBackgroundResource(R.drawable.alarm_done_txt_bg);
                        holder.alarm_state_img.setImageResource(R.drawable.alarm_done_img);
                        break;
                    case 2:
                        holder.alarmDeviceState.setText(getString(R.string.alarm_error));
                        holder.alarmDeviceState.setTextColor(ContextCompat.getColor(getContext(),R.color.alarm_error_color));
                        holder.alarmDeviceState.setBackgroundResource(R.drawable.alarm_error_selector);
                        holder.alarm_state_img.setImageResource(R.drawable.alarm_error);
                        break;
                }

                holder.parent.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        // An online value of 0 blocks opening the handling screen. Every other
                        // value opens it with this row's data.
                        if(itemData.getOnline()==0){
                            showToast("设备已离线，不能操作!");
                        }else{
                            AlarmDealActivity.startAlarmDeal(getActivity(),itemData);
                        }

                    }
                });
            }

        }

        @Override
        public int getItemCount() {
            return mData==null?0:mData.size();
        }

        class Holder extends RecyclerView.ViewHolder{

            TextView alarmDeviceName;
            TextView alarmTime;
            TextView alarmDeviceState;
            ImageView alarm_state_img;
            TextView alarm_type;
            View parent;

            public Holder(View itemView) {
                super(itemView);
                parent=itemView;
                alarmDeviceName= (TextView) itemView.findViewById(R.id.alarm_defencename);
                alarmDeviceState= (TextView) itemView.findViewById(R.id.alarm_state_txt);
                alarmTime= (TextView) itemView.findViewById(R.id.alarm_time);
                alarm_state_img= (ImageView) itemView.findViewById(R.id.alarm_state_img);
                alarm_type= (TextView) itemView.findViewById(R.id.alarm_type);
            }
        }
    }

    /**
     * Posting to the list's queue moves the work back to the UI thread. isRefresh true only
     * redraws, and false loads the next page.
     */
    class MyRunnable implements Runnable {

        boolean isRefresh;

        public MyRunnable(boolean isRefresh){
            this.isRefresh=isRefresh;
        }

        @Override
        public void run() {
            mRecylerView.post(new Runnable() {
                @Override
                public void run() {
                    if(isRefresh){
                        refreshComplate();
                    }else{
                        Log.i(TAG,"加载更多.");
                        loadData(false,mCurrentState);
                        // Called right after the request is sent, not when the response arrives.
                        mRecylerView.loadMoreComplate();
                    }
                }
            });
        }
    }

    /**
     * 处理单个报警成功后事件
     * @param event
     */
    @Subscribe
    public void onAlarmDealSuccessEvent(AlarmDealSuccessEvent event){
        AlarmList.PageEntity.ResultListEntity entity=event.getEntity();
        Log.i(TAG,"onAlarmDealSuccessEvent");
        Log.i(TAG,entity.toString());
        updateEntity(entity);
    }

    private void updateEntity(AlarmList.PageEntity.ResultListEntity entity){
        // When mData has rows the adapter exists too, because the first response fills mData and
        // creates the adapter in the same callback.
        if(mData.isEmpty()){
            return;
        }

        for(AlarmList.PageEntity.ResultListEntity row:mData){
            // Rows are matched by WARNINGID, and every match gets the new state and memo.
            if(entity.getWARNINGID().equals(row.getWARNINGID())){
                row.setISTATE(entity.getISTATE());
                row.setMemo(entity.getMemo());
                Log.i(TAG,"update warn id:"+entity.getWARNINGID());
            }
        }
        Log.d(TAG,"0:"+mData.get(0).toString());
        mAlarmAdapter.resetData(mData);
        mRecylerView.getAdapter().notifyDataSetChanged();
        mRecylerView.invalidate();
    }

    /**
     * 登录用户修改后，刷拉重新拉取信息
     * @param event
     */
    @Subscribe
    public void onLoginChangeEvent(LoginChangeEvent event){
        // Reloads only after a page has been received. Before that, the first pull refresh has not
        // finished yet.
        if(mPage!=null){
           loadData(true,mCurrentState);
        }
    }
}
