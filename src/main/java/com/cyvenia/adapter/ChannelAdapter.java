/*
 * Displays alarm zones from a DefenceList as an expandable list with exactly one detail child per
 * zone. The group row shows the zone's name, type and arm state. Tapping the state area posts a
 * DefenseControlEvent on Gato's bus and marks that position pending, so it shows a spinner until
 * removePendingPos is called. In edit mode, started by updateEditable, qualifying rows show a
 * checkbox and checked zone numbers collect in mSelections. The child panel shows contact details
 * plus a strain table in a nested four-column grid for tension fences, or mode, voltage and
 * sensitivity for pulse fences. resetData must supply data before the update and toggle methods
 * run, because they read mData without a null check.
 */
package com.cyvenia.adapter;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.cyvenia.data.DefenceList;
import com.cyvenia.eventbus.DefenseControlEvent;
import com.cyvenia.security.ChannelCwControlActivity;
import com.cyvenia.security.ChannelEditActivity;
import com.cyvenia.security.Gato;
import com.cyvenia.security.R;
import com.cyvenia.security.ZhangliConrolActivity;
import com.cyvenia.ui.FixedRecylerView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

/**
 * Group and child ids are plain positions, and hasStableIds reports false, so the list view does
 * not keep rows by identity across data changes.
 */
public class ChannelAdapter extends BaseExpandableListAdapter {
    private static final String TAG = "ChannelAdapter";
    /**
     * When true, pending-state changes and edit clicks are logged under TAG.
     */
    private static final boolean DEBUG = true;
    private static final String TIME_FORMAT = "yyyy年MM月dd日";
    private static final String TIME_FORMAT2 = "yyyyMMdd";
    private static final String TIME_FORMAT_SHORT = "MM月dd日";
    /**
     * Stays null until resetData. While it is null, getGroupCount returns 0, so the list never
     * asks for rows.
     */
    private DefenceList mData;
    private Context mContext;
    /**
     * Grid adapters for tension-fence children, keyed by group position. Each is created on the
     * first bind of a position and refilled on later binds, and resetData does not clear this
     * cache.
     */
    private HashMap<Integer, GridItemAdapter> mAdapters = new HashMap<>();
    /**
     * Group positions whose control request has been posted but not yet confirmed. They are added
     * by the state click listener and removed only through removePendingPos, and they are keyed by
     * position rather than by zone number.
     */
    private HashSet<Integer> mPendingPositions = new HashSet<>();
    private boolean mEditable;

    public ChannelAdapter(Context context) {
        this.mContext = context;
    }

    /**
     * Entering edit mode preselects every zone whose state is exactly "3" or "4" and whose style
     * is above 3, which is the same rule getGroupView uses to show the checkbox. Leaving edit mode
     * clears all selections. The flag flips after the selection work, so the branch tests the old
     * mode.
     */
    public void updateEditable() {
        if (!mEditable) {
            for (DefenceList.ListEntity e : mData.getList()) {
                if (("4".equals(e.getZoneState()) || "3".equals(e.getZoneState())) && e.getZoneStyle() > 3) {
                    mSelections.add(e.getZoneNo());
                }
            }
        } else {
            mSelections.clear();
        }
        mEditable = !mEditable;
        notifyDataSetChanged();
    }

    public boolean isEditable() {
        return mEditable;
    }

    /**
     * Replaces the whole list. Pending positions, selections and cached grid adapters are kept, so
     * they now refer to whatever sits at those positions in the new list.
     */
    public void resetData(DefenceList data) {
        this.mData = data;
        notifyDataSetChanged();
    }

    /**
     * Reads the entry at the given group index; only a flag value of exactly 1 counts as needing a
     * password.
     */
    public boolean isNeedCheckPwd(int position) {
        return mData.getList().get(position).getCheckPwdFlag() == 1;
    }

    public DefenceList.ListEntity getGroupData(int groupPosition) {
        return mData.getList().get(groupPosition);
    }
    /**
     * Finds the first entry with the same zone number and copies only its work mode, sensitivity
     * level and voltage level. If no entry matches, nothing changes, but the list still refreshes.
     */
    public void updateItem( DefenceList.ListEntity item){
        for(DefenceList.ListEntity zone : mData.getList()){
            if(zone.getZoneNo().equals(item.getZoneNo())){
                zone.setWorkmod(item.getWorkmod());
                zone.setSenslev(item.getSenslev());
                zone.setVoltlev(item.getVoltlev());
                break;
            }
        }
        notifyDataSetChanged();
    }
    /**
     * This is the only accessor that tolerates a missing list or missing data; it reports zero
     * groups in either case.
     */
    public int getGroupCount() {
        return mData != null && mData.getList() != null ? mData.getList().size() : 0;
    }

    /**
     * Copies state, strain, strain vpt and online flag into the first entry with a matching zone
     * number. A null argument is ignored and causes no refresh.
     */
    public void updateZoneState(DefenceList.ListEntity entity) {
        if (null != entity) {
            for (DefenceList.ListEntity e : mData.getList()) {
                if (!e.getZoneNo().equals(entity.getZoneNo())) continue;
                e.setZoneState(entity.getZoneState());
                e.setZoneStrain(entity.getZoneStrain());
                e.setZoneStrainVpt(entity.getZoneStrainVpt());
                e.setZoneOnline(entity.getZoneOnline());
                break;
            }
            notifyDataSetChanged();
        }
    }

    /**
     * Each zone has exactly one child, its detail panel, so every expanded group shows the same
     * child layout.
     */
    public int getChildrenCount(int groupPosition) {
        return 1;
    }

    public Object getGroup(int groupPosition) {
        return mData.getList().get(groupPosition);
    }

    /**
     * There is no separate child object; the child position itself is returned.
     */
    public Object getChild(int groupPosition, int childPosition) {
        return childPosition;
    }

    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    public boolean hasStableIds() {
        return false;
    }

    /**
     * The int is boxed, so the matching Integer is removed from the set. The refresh rebinds the
     * row so the spinner stops and the state area comes back.
     */
    public void removePendingPos(int pos) {
        if (DEBUG) Log.d(TAG, "removeIngPos:" + pos);
        mPendingPositions.remove(pos);
        notifyDataSetChanged();
    }

    /**
     * Views are recycled through a GroupHolder stored in the view's tag. Every visibility and
     * listener is set on each bind, so a recycled row never keeps another zone's look.
     */
    public View getGroupView(final int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        GroupHolder holder;
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(R.layout.channel_header, parent, false);
            holder = new GroupHolder();
            holder.title = (TextView) convertView.findViewById(R.id.title);
            holder.desc = (TextView) convertView.findViewById(R.id.desc);
            holder.state = (ImageView) convertView.findViewById(R.id.defence_state);
            holder.defance_statetxt = (TextView) convertView.findViewById(R.id.defance_statetxt);
            holder.stateHolder = (RelativeLayout) convertView.findViewById(R.id.state_holder);
            holder.checkable = (ImageView) convertView.findViewById(R.id.device_check);
            holder.loading = (ImageView) convertView.findViewById(R.id.loading);
            convertView.setTag(holder);
        } else {
            holder = (GroupHolder) convertView.getTag();
        }

        // The title falls back from the zone name to the last three characters of the zone number,
        // and then to a fixed placeholder. For example, "1020305" shows "305", while a zone number
        // of exactly three characters, such as "305", is not longer than 3 and gets the
        // placeholder.
        final DefenceList.ListEntity data = mData.getList().get(groupPosition);
        if (data.getZoneName() != null && !TextUtils.isEmpty(data.getZoneName().toString())) {
            holder.title.setText(data.getZoneName().toString());
        } else {
            if (!TextUtils.isEmpty(data.getZoneNo()) && data.getZoneNo().length() > 3) {
                String name = data.getZoneNo().substring(data.getZoneNo().length() - 3);
                holder.title.setText(name);
            } else {
                holder.title.setText("防区名称:--");
            }
        }

        // The checkbox appears only in edit mode and only for zones that updateEditable would
        // preselect. Its image follows whether the zone number is in mSelections.
        if (mEditable && ("4".equals(data.getZoneState()) || "3".equals(data.getZoneState())) && data.getZoneStyle() > 3) {
            holder.checkable.setVisibility(View.VISIBLE);
            if (mSelections.contains(data.getZoneNo())) {
                holder.checkable.setImageResource(R.drawable.channel_checked);
            } else {
                holder.checkable.setImageResource(R.drawable.channel_unchecked);
            }
        } else {
            holder.checkable.setVisibility(View.GONE);
        }

        StringBuilder sb = new StringBuilder();
        // Pulse fences (types 1 and 2) show their voltage only when armed ("4" or "4.0"). A zoneVmp
        // such as "8,5" shows as "(+8kv ~ -5kv)". A value without a comma is shown as it is,
        // followed by "kv".
        switch (data.getZoneType()) {
            case 1:
                sb.append("脉冲电子围栏");
                if ("4".equals(data.getZoneState()) || "4.0".equals(data.getZoneState())) {
                    if (!TextUtils.isEmpty(data.getZoneVmp()) && data.getZoneVmp().contains(",")) {
                        String vmps[] = data.getZoneVmp().split(",");
                        sb.append("(").append("+" + vmps[0]).append("kv" + " ~ " + "-" + vmps[1] + "kv");
                    } else
                        sb.append("(").append(data.getZoneVmp()).append("kv");
                    sb.append(")");
                }
                break;
            case 2:
                sb.append("触网脉冲电子围栏");
                if ("4".equals(data.getZoneState()) || "4.0".equals(data.getZoneState())) {
                    if (!TextUtils.isEmpty(data.getZoneVmp()) && data.getZoneVmp().contains(",")) {
                        String vmps[] = data.getZoneVmp().split(",");
                        sb.append("(").append("+" + vmps[0]).append("kv" + " ~ " + "-" + vmps[1] + "kv");
                    } else
                        sb.append("(").append(data.getZoneVmp()).append("kv");
                    sb.append(")");
                }
                break;
            // Types 3 to 6 add only their type name. An unknown type leaves the builder empty, so
            // the description shows just its prefix.
            case 3:
                sb.append("张力围栏");
                break;
            case 4:
                sb.append("泄露电缆");
                break;
            case 5:
                sb.append("振动光纤");
                break;
            case 6:
                sb.append("地址码");
                break;
        }
        holder.desc.setText("防区类型:" + sb.toString());
        // Styles 1 to 3 are 24-hour zones. They hide the state icon and show a combined text that
        // reads armed for state "4" or "4.0" and fault for anything else, and the online flag is
        // not consulted here.
        if (data.getZoneStyle() == 2 || data.getZoneStyle() == 3 || data.getZoneStyle() == 1) {
            holder.state.setVisibility(View.GONE);
            StringBuilder sbs = new StringBuilder();
            sbs.append("24小时防区 ");
            if ("4".equals(data.getZoneState()) || "4.0".equals(data.getZoneState())) {
                sbs.append("布防");
            } else {
                sbs.append("故障");
            }
            holder.defance_statetxt.setText(sbs.toString());
        }else{
            // A recycled row may come from a 24-hour zone with its icon hidden, so the icon is
            // shown again before it is set.
            if(holder.state.getVisibility() != View.VISIBLE)
                holder.state.setVisibility(View.VISIBLE);
            // The checks run in order: offline, then null, "3" or "3.0" (after trimming) as
            // disarmed, then "4" or "4.0" as armed, then "1" as disarming and "2" as arming. Any
            // other state shows "--".
            if (data.getZoneOnline() == 0) {
                holder.state.setImageResource(R.drawable.defence_close);
                holder.defance_statetxt.setText("离线");
            }else if (data.getZoneState() == null || "3".equals(data.getZoneState().trim())  || "3.0".equals(data.getZoneState().trim())) {
                holder.state.setImageResource(R.drawable.defence_close);
                holder.defance_statetxt.setText("撤防");
            } else if ("4".equals(data.getZoneState().trim()) || "4.0".equals(data.getZoneState().trim())) {
                holder.state.setImageResource(R.drawable.defence_open);
                holder.defance_statetxt.setText("布防");
            } else if (data.getZoneState().equals("1")) {
                holder.state.setImageResource(R.drawable.defence_close);
                holder.defance_statetxt.setText("撤防中");
            } else if (data.getZoneState().equals("2")) {
                holder.state.setImageResource(R.drawable.defence_close);
                holder.defance_statetxt.setText("布防中");
            } else {
                holder.state.setImageResource(R.drawable.defence_close);
                if (data.getZoneOnline() == 0)
                    holder.defance_statetxt.setText("离线");
                else
                    holder.defance_statetxt.setText("--");
            }
        }
        // While pending, the state area is hidden and the loading image spins once every 2000 ms
        // without end. clearAnimation first drops any earlier rotation, so each rebind starts one
        // fresh animation and does not stack them.
        if (mPendingPositions.contains(groupPosition)) {
            if(DEBUG) Log.d(TAG, groupPosition + " is loading.");
            holder.stateHolder.setVisibility(View.GONE);
            holder.loading.setVisibility(View.VISIBLE);
            holder.loading.clearAnimation();
            RotateAnimation rotateAnimation = new RotateAnimation(0, 360, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
            rotateAnimation.setDuration(2000);
            rotateAnimation.setRepeatCount(Animation.INFINITE);
            rotateAnimation.setRepeatMode(Animation.RESTART);
            holder.loading.startAnimation(rotateAnimation);
        } else {
            // The spinner is only touched if it is still visible, so ordinary rebinds of rows that
            // are not pending neither log nor clear anything. No click listener is set while a row
            // is pending, but the state area is hidden then, so it cannot be tapped.
            if(holder.loading.getVisibility() != View.GONE) {
                if (DEBUG) Log.d(TAG, "cancel anim:" + groupPosition);
                holder.loading.clearAnimation();
                holder.loading.setVisibility(View.GONE);
            }
            holder.stateHolder.setVisibility(View.VISIBLE);
            // The click rules are checked in order. Offline comes first. The 24-hour styles 1 to 3
            // take no action. Zones that are disarming ("1") or arming ("2") only show a message.
            // A null, empty, "3" or "3.0" state posts DefenseControlEvent(zoneNo, 2, 3, position).
            // A "4" or "4.0" state posts DefenseControlEvent(zoneNo, 1, 4, position). After
            // posting, the position is marked pending so the spinner shows until removePendingPos is
            // called.
            holder.stateHolder.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (data.getZoneOnline() == 0) {
                        Toast.makeText(mContext, "当前防区不在线，不能操作!", Toast.LENGTH_SHORT).show();
                    } else if (data.getZoneStyle() == 2 || data.getZoneStyle() == 3 || data.getZoneStyle() == 1) {
                    }else if (null != data.getZoneState() && data.getZoneState().equals("1")) {
                        Toast.makeText(mContext, "正在撤防中，不能操作!", Toast.LENGTH_SHORT).show();
                    } else if (null != data.getZoneState() && data.getZoneState().equals("2")) {
                        Toast.makeText(mContext, "正在布防中，不能操作!", Toast.LENGTH_SHORT).show();
                    } else if (null == data.getZoneState() || TextUtils.isEmpty(data.getZoneState()) || "3".equals(data.getZoneState().trim())  || "3.0".equals(data.getZoneState().trim())) {
                        Gato.getBus().post(new DefenseControlEvent(data.getZoneNo(), 2, 3, groupPosition));
                        // Marking the row pending and refreshing hides the state area right after
                        // the post, which keeps the same row from being tapped again before the
                        // result arrives.
                        mPendingPositions.add(groupPosition);
                        notifyDataSetChanged();
                    } else if (null != data.getZoneState() && (data.getZoneState().trim().equals("4") || data.getZoneState().trim().equals("4.0"))) {
                        Gato.getBus().post(new DefenseControlEvent(data.getZoneNo(), 1, 4, groupPosition));
                        mPendingPositions.add(groupPosition);
                        notifyDataSetChanged();
                    }
                }
            });
        }
        // Toggles this zone's number in mSelections. The listener is attached on every bind, but
        // it can only fire when the checkbox is visible, that is, in edit mode for qualifying
        // zones.
        holder.checkable.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mSelections.contains(data.getZoneNo())) {
                    mSelections.remove(data.getZoneNo());
                } else {
                    mSelections.add(data.getZoneNo());
                }
                notifyDataSetChanged();
            }
        });
        return convertView;

    }

    /**
     * Zone numbers of the checked rows, in the order they were checked. getSelections hands out
     * this same list, so changes made by a caller show up in the adapter.
     */
    private ArrayList<String> mSelections = new ArrayList<>();

    public ArrayList<String> getSelections() {
        return mSelections;
    }

    /**
     * Fills the single detail panel for a zone. Sections are shown or hidden by zone type, and
     * edit entry points are hidden for user type 1.
     */
    public View getChildView(final int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        final DefenceList.ListEntity data = mData.getList().get(groupPosition);
        ChildHolder holder;
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(R.layout.channel_child, null);
            holder = new ChildHolder();
            holder.deviceContractor = (TextView) convertView.findViewById(R.id.device_contractor);
            holder.deviceContractorTel = (TextView) convertView.findViewById(R.id.device_contractor_phone);
            holder.deviceAddr = (TextView) convertView.findViewById(R.id.device_addr);
            holder.device_edit = (TextView) convertView.findViewById(R.id.device_edit);
            holder.defense_param = (TextView) convertView.findViewById(R.id.defense_param);
            holder.grid = (FixedRecylerView) convertView.findViewById(R.id.grid);
            holder.top = (RelativeLayout) convertView.findViewById(R.id.nomarl);
            holder.bottom = (RelativeLayout) convertView.findViewById(R.id.bottom);
            holder.edit = (TextView) convertView.findViewById(R.id.defnce_edit);
            holder.device = (TextView) convertView.findViewById(R.id.device);
            holder.chuwang = (LinearLayout) convertView.findViewById(R.id.chuwang);
            holder.zoneWork = (TextView) convertView.findViewById(R.id.device_work);
            holder.zoneDianya = (TextView) convertView.findViewById(R.id.device_dianya);
            holder.zoneLmd = (TextView) convertView.findViewById(R.id.device_lmd);
            holder.zoneEdit = (TextView) convertView.findViewById(R.id.device_zoneedit);
            convertView.setTag(holder);
        } else {
            holder = (ChildHolder) convertView.getTag();
        }

        // For tension fences, zoneStrain holds rows split by ";" and values by ",". The cells are
        // a header of an empty corner and three titles, then each row's number followed by its
        // values. For example, "10,20,30;11,21,31" gives 12 cells, which is three lines of four
        // columns, so each row needs three values to stay aligned.
        if (data.getZoneType() == 3) {
            holder.bottom.setVisibility(View.VISIBLE);
            String rows[] = data.getZoneStrain().split(";");
            ArrayList<String> items = new ArrayList<>();
            int rowNo = 0;
            for (int i = 0; i < rows.length; i++) {
                if (i == 0) {
                    String titles[] = {"", "松弛", "静态", "拉紧"};
                    for (String s : titles) {
                        items.add(s);
                    }
                    rowNo++;
                    items.add(rowNo + "");
                    String iStrs[] = rows[i].split(",");
                    for (String iStr : iStrs) {
                        items.add(iStr);
                    }
                } else {
                    rowNo++;
                    items.add(rowNo + "");
                    String iStrs[] = rows[i].split(",");
                    for (String iStr : iStrs) {
                        items.add(iStr);
                    }
                }
            }
            // The first bind of a position sets up the layout manager, adapter and divider
            // decoration. Later binds only push the newly parsed cells into the cached adapter.
            if (mAdapters.get(groupPosition) == null) {
                GridItemAdapter gridItemAdapter = new GridItemAdapter(items);
                GridManager manager = new GridManager(mContext, 4);
                holder.grid.setLayoutManager(manager);
                holder.grid.setAdapter(gridItemAdapter);
                holder.grid.setNestedScrollingEnabled(false);
                holder.grid.addItemDecoration(new DividerItemDecoration(convertView.getContext()));
                mAdapters.put(groupPosition, gridItemAdapter);
            } else {
                mAdapters.get(groupPosition).resetItems(items);
            }
            // A recycled child view whose grid has no adapter, or another position's, is given the
            // cached one for this position.
            if (holder.grid.getAdapter() != mAdapters.get(groupPosition)) {
                holder.grid.setAdapter(mAdapters.get(groupPosition));
            }
            // User type 1 gets no edit button. Other users open the tension settings page for this
            // zone.
            if(data.getUserType() == 1){
                holder.edit.setVisibility(View.GONE);
            }else {
                holder.edit.setVisibility(View.VISIBLE);
                holder.edit.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (DEBUG) Log.i(TAG, "onclick:" + groupPosition);
                        ZhangliConrolActivity.startZlsetpage(v.getContext(), data.getZoneNo());
                    }
                });
            }
        } else {
            holder.bottom.setVisibility(View.GONE);
        }
        // Both pulse types show the work-mode block. Type 1 is always pulse mode with voltage
        // only, while type 2 takes its mode from workmod.
        if (data.getZoneType() == 2 || data.getZoneType() == 1) {
            holder.chuwang.setVisibility(View.VISIBLE);
            if(data.getUserType() == 1){
                holder.zoneEdit.setVisibility(View.GONE);
            }else {
                holder.zoneEdit.setVisibility(View.VISIBLE);
                holder.zoneEdit.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ChannelCwControlActivity.startPage(mContext, data.getZoneNo(), data);
                    }
                });
            }
            if (data.getZoneType() == 1) {
                holder.zoneWork.setText("工作模式:脉冲");
                holder.zoneLmd.setVisibility(View.GONE);
                holder.zoneDianya.setVisibility(View.VISIBLE);
                // A positive voltage level d shows itemsDy[d - 1], so "2" shows the second label,
                // and 0 or a negative number shows the bare label. A non-numeric value or a level
                // above 4 throws inside the try, gets logged, and leaves the text as it was.
                if (TextUtils.isEmpty(data.getVoltlev())) {
                    holder.zoneDianya.setText("电压:");
                } else {
                    try {
                        int d = Integer.parseInt(data.getVoltlev());
                        String value = "电压:";
                        if (d > 0) {
                            value += itemsDy[d - 1];
                        }
                        holder.zoneDianya.setText(value);
                    } catch (Exception e) {
                        Log.e(TAG, e.toString());
                    }
                }
            } else {
                // Work mode 1 shows voltage only, 2 shows sensitivity only, and 3 shows both. Mode
                // 0, or any other number, leaves both flags false, so both lines are hidden.
                boolean showDy = false, showLmd = false;
                if (TextUtils.isEmpty(data.getWorkmod())) {
                    holder.zoneWork.setText("工作模式:");
                } else {
                    switch (Integer.parseInt(data.getWorkmod())) {
                        case 1:
                            holder.zoneWork.setText("工作模式:脉冲");
                            showDy = true;
                            showLmd = false;
                            break;
                        case 2:
                            holder.zoneWork.setText("工作模式:触网");
                            showDy = false;
                            showLmd = true;
                            break;
                        case 3:
                            holder.zoneWork.setText("工作模式:脉冲&触网");
                            showDy = true;
                            showLmd = true;
                            break;
                        case 0:
                            holder.zoneWork.setText("工作模式:");
                            break;
                    }
                }
                if (showDy) {
                    holder.zoneDianya.setVisibility(View.VISIBLE);
                    if (TextUtils.isEmpty(data.getVoltlev())) {
                        holder.zoneDianya.setText("电压:");
                    } else {
                        try {
                            int d = Integer.parseInt(data.getVoltlev());
                            String value = "电压:";
                            if (d > 0) {
                                value += itemsDy[d - 1];
                            }
                            holder.zoneDianya.setText(value);
                        } catch (Exception e) {
                            Log.e(TAG, e.toString());
                        }
                    }
                } else {
                    holder.zoneDianya.setVisibility(View.GONE);
                }
                if (showLmd) {
                    holder.zoneLmd.setVisibility(View.VISIBLE);
                    if (TextUtils.isEmpty(data.getSenslev())) {
                        holder.zoneLmd.setText("灵敏度:");
                    } else {
                        // Only sensitivity levels 1 and 2 add a label, taken from the first two
                        // entries of itemsDy. Other numbers show the bare label, and a parse
                        // failure is logged without changing the text.
                        try {
                            int d = Integer.parseInt(data.getSenslev());
                            String value = "灵敏度:";
                            if (d > 0 && d < 3) {
                                value += itemsDy[d - 1];
                            }
                            holder.zoneLmd.setText(value);
                        } catch (Exception e) {
                            Log.e(TAG, e.toString());
                        }
                    }
                    holder.zoneLmd.setVisibility(View.VISIBLE);
                } else {
                    holder.zoneLmd.setVisibility(View.GONE);
                }
            }
        } else {
            holder.chuwang.setVisibility(View.GONE);
        }
        // For the phone, location and contact fields, a null value shows only the label, an empty
        // value shows "--", and anything else is shown after the label. The emptiness check uses
        // toString, because these getters return objects.
        if (data.getZonePhone() == null)
            holder.deviceContractorTel.setText("防区电话:\n");
        else
            holder.deviceContractorTel.setText("防区电话:\n" + (TextUtils.isEmpty(data.getZonePhone().toString()) ? "--" : data.getZonePhone()));

        if (data.getZoneLoc() == null)
            holder.deviceAddr.setText("防区地理位置信息:\n");
        else
            holder.deviceAddr.setText("防区地理位置信息:\n" + (TextUtils.isEmpty(data.getZoneLoc().toString()) ? "--" : data.getZoneLoc()));
        if (data.getZoneContactor() == null)
            holder.deviceContractor.setText("紧急联系人:\n");
        else
            holder.deviceContractor.setText("紧急联系人:\n" + (TextUtils.isEmpty(data.getZoneContactor().toString()) ? "--" : data.getZoneContactor()));
        // A device name that is empty, or that is the literal text "null", leaves nothing after
        // the label.
        holder.device.setText("所属设备:" + (TextUtils.isEmpty(data.getDeviceName()) || "null".equals(data.getDeviceName()) ? "" : data.getDeviceName()));
        // The edit listener is bound on every call so that it captures this zone's entry.
        // Visibility then decides whether it can be reached.
        holder.device_edit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (DEBUG) Log.i(TAG, "onclick:" + groupPosition);
                ChannelEditActivity.startChannel(v.getContext(), data);
            }
        });
        if(data.getUserType() == 1) {
            holder.device_edit.setVisibility(View.GONE);
        }    else{
            if(holder.device_edit.getVisibility() != View.VISIBLE)
                holder.device_edit.setVisibility(View.VISIBLE);
        }
        // The parameter line is hidden on every bind, whatever the zone type.
        holder.defense_param.setVisibility(View.GONE);
        return convertView;
    }

    /**
     * Level labels indexed by level minus one; voltage uses all four entries, sensitivity only the
     * first two.
     */
    private final String[] itemsDy = new String[]{"一级", "二级", "三级", "四级"};
    private final String[] itemsLmd = new String[]{"一级", "二级"};

    /**
     * Backs the strain grid with its own list of cell strings. The constructor copies the given
     * list and accepts null. resetItems has no null check and redraws the whole grid, and
     * getChildView always passes a list.
     */
    class GridItemAdapter extends RecyclerView.Adapter<GridItemAdapter.ItemHolder> {

        ArrayList<String> mStrs = new ArrayList<>();

        public GridItemAdapter(ArrayList<String> strs) {
            if (null != strs) {
                mStrs.addAll(strs);
            }
        }

        public void resetItems(ArrayList<String> strs) {
            mStrs.clear();
            mStrs.addAll(strs);
            notifyDataSetChanged();
        }

        @Override
        public int getItemCount() {
            return mStrs.size();
        }

        /**
         * Delegates to the base class, which ends up in the two-argument bind below, so payload
         * updates redraw the whole cell.
         */
        @Override
        public void onBindViewHolder(ItemHolder holder, int position, List<Object> payloads) {
            super.onBindViewHolder(holder, position, payloads);
        }

        @Override
        public void onBindViewHolder(ItemHolder holder, int position) {
            holder.text.setText(mStrs.get(position));
        }

        @Override
        public ItemHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.grid_item, parent, false);
            return new ItemHolder(view);
        }

        class ItemHolder extends RecyclerView.ViewHolder {


            private TextView text;

            public ItemHolder(View view) {
                super(view);
                text = (TextView) view.findViewById(R.id.text);
            }
        }
    }


    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return false;
    }

    /**
     * A grid layout that refuses vertical scrolling. Together with nested scrolling being off,
     * this leaves scrolling to the outer expandable list.
     */
    class GridManager extends GridLayoutManager {
        public GridManager(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
            super(context, attrs, defStyleAttr, defStyleRes);
        }

        public GridManager(Context context, int spanCount) {
            super(context, spanCount);
        }

        @Override
        public boolean canScrollVertically() {
            return false;
        }
    }

    private class ChildHolder {
        public RelativeLayout bottom;
        TextView deviceContractor;
        TextView deviceContractorTel;
        TextView deviceAddr;
        TextView device_edit;
        TextView device;
        TextView defense_param;
        FixedRecylerView grid;
        RelativeLayout top;
        TextView edit;
        LinearLayout chuwang;
        public TextView zoneWork, zoneDianya, zoneLmd,zoneEdit;
    }

    /**
     * Holds the row's views in the view tag, so a recycled row skips its findViewById lookups.
     */
    private class GroupHolder {
        TextView title, desc, defance_statetxt;
        ImageView state, loading;
        RelativeLayout stateHolder;
        ImageView checkable;
    }

    /**
     * Draws cell borders for the strain grid with a 1-pixel line in the device_home_counthint
     * color. The theme's list divider drawable supplies only its intrinsic width and height, which
     * lengthen some lines.
     */
    public class DividerItemDecoration extends RecyclerView.ItemDecoration {

        private final int[] ATTRS = new int[]{
                android.R.attr.listDivider
        };

        private Drawable mDivider;
        private Paint mPaint;

        public DividerItemDecoration(Context context) {
            final TypedArray styledAttributes = context.obtainStyledAttributes(ATTRS);
            mDivider = styledAttributes.getDrawable(0);
            styledAttributes.recycle();
            mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            mPaint.setColor(ContextCompat.getColor(context, R.color.device_home_counthint));
            mPaint.setStrokeWidth(1);
        }

        @Override
        public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {

            drawBorder(c, parent);
        }

        /**
         * Returns the grid's span count, or -1 when the layout manager is not a grid layout.
         */
        private int getSpanCount(RecyclerView parent) {
            int spanCount = -1;
            android.support.v7.widget.RecyclerView.LayoutManager layoutManager = parent.getLayoutManager();

            if (layoutManager instanceof GridLayoutManager) {
                spanCount = ((GridLayoutManager) layoutManager).getSpanCount();
            } else if (layoutManager instanceof ChannelAdapter.GridManager) {
                spanCount = ((GridManager) layoutManager).getSpanCount();
            }
            return spanCount;
        }

        /**
         * For each laid-out child it draws a left edge and a top edge, a right edge when the child
         * ends a row, and a bottom edge for the children from the computed last row on. With 12
         * cells and 4 spans, the cutoff is (12 / 4 - 1) * 4 = 8, so children 8 to 11 get bottom
         * lines.
         */
        public void drawBorder(Canvas c, RecyclerView parent) {
            final int childCount = parent.getChildCount();
            int spancount = getSpanCount(parent);
            for (int i = 0; i < childCount; i++) {
                final View child = parent.getChildAt(i);

                RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child
                        .getLayoutParams();
                int top = child.getTop() - params.topMargin;
                int bottom = child.getBottom() + params.bottomMargin;
                int rightEdge = child.getRight() + params.rightMargin;
                int right = rightEdge + mDivider.getIntrinsicWidth();

                c.drawLine(child.getLeft(), top, child.getLeft(), bottom + mDivider.getIntrinsicHeight(), mPaint);
                if ((i + 1) % spancount == 0) {
                    c.drawLine(rightEdge, top, rightEdge, bottom + mDivider.getIntrinsicHeight(), mPaint);
                }
                if (i >= (childCount / spancount - 1) * spancount) {
                    c.drawLine(child.getLeft(), bottom, right, bottom, mPaint);
                }
                c.drawLine(child.getLeft(), child.getTop() - params.topMargin, right, child.getTop() - params.topMargin, mPaint);

            }
        }
    }
}
