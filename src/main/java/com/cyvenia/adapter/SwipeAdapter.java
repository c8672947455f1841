/*
 * Backs the device list, where each row of a DeviceList shows a name, an online state, a zone
 * count, a collect icon and a control panel that a tap on the row opens or closes. Open panels are
 * tracked by device number in mOpenPanels, which getView reads on every bind so that a panel stays
 * open across scrolling and view recycling. Taps become calls on the IOnItemRightClickListener
 * carrying the device number, a state code and the user type, while the defense list button opens
 * ChannelListActivity directly. Panel buttons check the online flag first and show a toast for
 * offline devices. resetData and setMap replace data and call notifyDataSetChanged.
 */
package com.cyvenia.adapter;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.cyvenia.data.DeviceList;
import com.cyvenia.security.ChannelListActivity;
import com.cyvenia.security.R;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

public class SwipeAdapter extends BaseAdapter {
    private DeviceList mDevicelist;
    private Context mContext;
    private IOnItemRightClickListener mRightClick;
    /**
     * Device numbers of rows whose control panel is open. The set lives in the adapter and not in
     * the views because recycled rows get rebound to other devices. It is not cleared by
     * resetData, so a device that is still present keeps its panel open.
     */
    private final Set<String> mOpenPanels = new HashSet<>();
    private int mRightWidth = 0;
    private HashMap<String, String> mMap;
    private static final String TAG = "SwipeAdapter";

    /**
     * A null list leaves mDevicelist null, and getCount then reports zero rows.
     */
    public SwipeAdapter(Context context,DeviceList list,IOnItemRightClickListener rightClickListener) {
        mContext = context;
        if (list != null){
            mDevicelist = list;
        }
        mRightClick = rightClickListener;

    }

    public void setMap(HashMap<String, String> conObj) {
        mMap = conObj;
        notifyDataSetChanged();
    }
    public void resetData(DeviceList deviceList){
        mDevicelist = deviceList;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        // Reports zero rows when the holder or its inner list is null.
        return mDevicelist != null && mDevicelist.getList() != null?mDevicelist.getList().size():0;
    }

    @Override
    public Object getItem(int i) {
        return mDevicelist.getList().get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup viewGroup) {
        final ViewHolder item;
        // Views are looked up once per inflated row and kept in the tag, so recycled rows skip all
        // fourteen findViewById calls.
        if (null == convertView) {
            convertView = LayoutInflater.from(mContext).inflate(R.layout.device_list_item, viewGroup, false);
            item = new ViewHolder();
            item.defenceCount = (TextView) convertView.findViewById(R.id.device_defencecount);
            item.deviceName = (TextView) convertView.findViewById(R.id.device_list_item);
            item.collection = (ImageView) convertView.findViewById(R.id.collection);
            item.right_edit = (TextView) convertView.findViewById(R.id.right_edit);
            item.right_delete = (TextView) convertView.findViewById(R.id.right_delete);
            item.deviceState = (TextView) convertView.findViewById(R.id.device_state);
            item.deviceItem = (RelativeLayout) convertView.findViewById(R.id.device_item);
            item.deviceControl = (LinearLayout) convertView.findViewById(R.id.devie_control);
            item.defenseList = (TextView) convertView.findViewById(R.id.device_defencelist);
            item.device_loadon = (TextView) convertView.findViewById(R.id.device_loadon);
            item.device_cancelalarm = (TextView) convertView.findViewById(R.id.device_cancelalarm);
            item.device_loadoff = (TextView) convertView.findViewById(R.id.device_loadoff);
            item.device_checkpwd = (TextView) convertView.findViewById(R.id.device_pwdcheck);
            item.device_check = (ImageView) convertView.findViewById(R.id.device_check);
            convertView.setTag(item);
        } else {
            item = (ViewHolder)convertView.getTag();
        }
        // A final copy of the holder lets the anonymous row listener reach this row's control
        // panel.
        final ViewHolder holder = item;
        final DeviceList.ListEntity data = mDevicelist.getList().get(position);
        item.deviceName.setText(data.getDeviceName());
        // Visibility comes from mOpenPanels and not from the reused view; otherwise a panel opened
        // for one device would appear on whichever device later recycles that row.
        item.deviceControl.setVisibility(mOpenPanels.contains(data.getDeviceNo()) ? View.VISIBLE : View.GONE);
        // A collect state of 1 shows the collected icon, and any other value shows the
        // not-collected one.
        if (data.getCollectState() == 1){
            item.collection.setImageResource(R.drawable.collected);
        }else {
            item.collection.setImageResource(R.drawable.collect_not);
        }
        item.collection.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mRightClick != null){
                    // The same value decides what a tap does. State 1 asks to delete the
                    // collection by collect id. Any other state goes to onRightClick, with the
                    // current collect state as the state code.
                    if (data.getCollectState() == 1){
                        mRightClick.onDeleteCollection(data.getCollectId(),data.getDeviceNo());
                    }else {
                        mRightClick.onRightClick(data.getDeviceNo(),data.getCollectState(),data.getUserType());
                    }
                }
            }
        });
        // An online value of 0 means offline, with the off colour and background. Any other value
        // counts as online.
        if (data.getOnline() == 0){
            item.deviceState.setText("离线");
            item.deviceState.setTextColor(ContextCompat.getColor(mContext,R.color.device_off));
            item.deviceState.setBackgroundResource(R.drawable.device_off_bg);
        }else {
            item.deviceState.setText("在线");
            item.deviceState.setTextColor(ContextCompat.getColor(mContext,R.color.device_on));
            item.deviceState.setBackgroundResource(R.drawable.devcie_on_bg);
        }
        // The zone count is inserted into a fixed label around the number.
        item.defenceCount.setText("(共"+data.getZoneCount()+"个防区)");
        item.right_edit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Passes the device number together with the current name, so the listener has
                // both the key and the starting text for an edit.
                mRightClick.onEditDevice(data.getDeviceNo(),data.getDeviceName());
            }
        });
        item.right_delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Delete sends the fixed state code -2. This keeps it apart from the collect-state
                // values sent by the collect icon through the same callback.
                mRightClick.onRightClick(data.getDeviceNo(),-2,data.getUserType());
            }
        });

        item.deviceItem.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // A check-password flag of 1 hands the tap to onCheckPwd and leaves the panel as
                // it is. Otherwise the tap toggles the panel and records the change in
                // mOpenPanels, so later binds agree with what is shown.
                if (data.getCheckPwdFlag() == 1){
                    mRightClick.onCheckPwd(data.getDeviceName(),data.getDeviceNo(),data.getUserType());
                }else {
                    // Reads the row's live visibility. This matches mOpenPanels because getView
                    // set it from that set when the row was bound.
                    if (holder.deviceControl.getVisibility() == View.GONE){
                        holder.deviceControl.setVisibility(View.VISIBLE);
                        mOpenPanels.add(data.getDeviceNo());
                    }else {
                        holder.deviceControl.setVisibility(View.GONE);
                        mOpenPanels.remove(data.getDeviceNo());
                    }
                }

            }
        });
        item.defenseList.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Offline devices get a toast. Online ones open the channel list for this device
                // number and user type without going through the listener.
                if (data.getOnline() == 0){
                    Toast.makeText(mContext,"该设备已离线，不能操作!",Toast.LENGTH_SHORT).show();
                }else {
                    ChannelListActivity.startChannelList(mContext,data.getDeviceNo(),data.getUserType());
                }
            }
        });
        item.device_loadon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The four panel buttons below share this offline guard and differ only in the
                // fixed state code they pass to onRightClick: 2, 3, 4 and 5 in that order.
                if (data.getOnline() == 0){
                    Toast.makeText(mContext,"该设备已离线，不能操作!",Toast.LENGTH_SHORT).show();
                }else {
                    mRightClick.onRightClick(data.getDeviceNo(),2,data.getUserType());
                }
            }
        });
        item.device_loadoff.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (data.getOnline() == 0){
                    Toast.makeText(mContext,"该设备已离线，不能操作!",Toast.LENGTH_SHORT).show();
                }else {
                    mRightClick.onRightClick(data.getDeviceNo(),3,data.getUserType());

                }
            }
        });
        item.device_cancelalarm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (data.getOnline() == 0){
                    Toast.makeText(mContext,"该设备已离线，不能操作!",Toast.LENGTH_SHORT).show();
                }else {
                    mRightClick.onRightClick(data.getDeviceNo(),4,data.getUserType());

                }
            }
        });
        item.device_checkpwd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (data.getOnline() == 0){
                    Toast.makeText(mContext,"该设备已离线，不能操作!",Toast.LENGTH_SHORT).show();
                }else {
                    // This button sends state code 5 through onRightClick, separately from
                    // onCheckPwd, which the row tap calls when the check-password flag is 1.
                    mRightClick.onRightClick(data.getDeviceNo(),5,data.getUserType());
                }
            }
        });
        return convertView;
    }

    /**
     * Callback contract for every tap in a row. onRightClick carries a numeric state code chosen
     * by the tapped control, and the adapter itself never acts on that code.
     */
    public interface IOnItemRightClickListener {
        void onEditDevice(String deviceNo,String deviceName);
        void onDeleteCollection(String collectId, String deviceNo);
        void onRightClick(String deviceNo, int state,int userType);
        void onCheckPwd(String deviceName,String deviceNo,int userType);
    }

    /**
     * Caches the row's views found at inflation, and is stored as the row view's tag.
     */
    private class ViewHolder {
        TextView deviceName;
        ImageView collection;
        TextView right_edit;
        TextView right_delete;
        TextView defenceCount;
        TextView deviceState;
        RelativeLayout deviceItem;
        LinearLayout deviceControl;
        TextView defenseList;
        TextView device_loadon;
        TextView device_loadoff;
        TextView device_cancelalarm;
        TextView device_checkpwd;
        ImageView device_check;

    }

}
