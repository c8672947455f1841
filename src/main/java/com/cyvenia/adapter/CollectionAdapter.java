/*
 * Backs a list view of collected devices from a CollectionData, with one row per entry of its
 * inner list. getView inflates or reuses a row, shows the device name and connects two taps to the
 * IOnItemRightClickListener: the delete label reports the collect id and device number, and the
 * name reports only the device number. resetData swaps the data source and setMap stores a map,
 * and both call notifyDataSetChanged so the list asks for getCount and getView again.
 */
package com.cyvenia.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.cyvenia.data.CollectionData;
import com.cyvenia.security.R;

import java.util.HashMap;

public class CollectionAdapter extends BaseAdapter {
    private CollectionData mDevicelist;
    private Context mContext;
    private IOnItemRightClickListener mRightClick;
    private int mRightWidth = 0;
    private HashMap<String, String> mMap;
    private static final String TAG = "CollectionAdapter";

    /**
     * A null list leaves mDevicelist null, and getCount then reports zero rows.
     */
    public CollectionAdapter(Context context,CollectionData list,IOnItemRightClickListener rightClickListener) {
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
    public void resetData(CollectionData deviceList){
        mDevicelist = deviceList;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        // Reports zero when either the holder or its inner list is null, so a source that is empty
        // or not yet loaded shows an empty list.
        return mDevicelist != null && mDevicelist.getList() != null?mDevicelist.getList().size():0;
    }

    @Override
    public Object getItem(int i) {
        return mDevicelist.getList().get(i);
    }

    @Override
    public long getItemId(int i) {
        // The row position doubles as the id, so ids shift when rows are removed or reordered.
        return i;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup viewGroup) {
        final ViewHolder item;
        // A reused row carries its ViewHolder as its tag, so findViewById runs only once per
        // inflated row.
        if (null == convertView) {
            convertView = LayoutInflater.from(mContext).inflate(R.layout.collection_item, viewGroup, false);
            item = new ViewHolder();
            item.deviceName = (TextView) convertView.findViewById(R.id.device_list_item);
            item.rightdelete = (TextView) convertView.findViewById(R.id.right_delete);

            convertView.setTag(item);
        } else {
            item = (ViewHolder)convertView.getTag();
        }
        final CollectionData.ListEntity data = mDevicelist.getList().get(position);
        item.deviceName.setText(data.getDeviceName());
        // Listeners are set again on every bind, and each captures this position's entry, so a
        // recycled row never reports the device it showed before.
        item.rightdelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mRightClick != null){
                    mRightClick.onRightClick(data.getCollectId(),data.getDeviceNo());
                }
            }
        });

        item.deviceName.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                if (mRightClick != null){
                    mRightClick.onDefenseClick(data.getDeviceNo());
                }
            }
        });


        return convertView;
    }

    public interface IOnItemRightClickListener {
        void onDefenseClick(String deviceNo);
        void onRightClick(String collectId, String deviceNo);
    }

    private class ViewHolder {
        TextView deviceName;
        TextView rightdelete;

    }

}
