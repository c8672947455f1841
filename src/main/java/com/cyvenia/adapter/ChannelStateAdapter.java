/*
 * Binds a paged list of alarm zones from a ChannelState to an expandable list, where each zone is
 * a group row with exactly one child detail panel. resetData installs the data that the other
 * methods read. addListData appends a further page in place, and updateItem and updateZoneState
 * merge new values into the entity with the same zone number. Tapping a group's state area posts a
 * DefenseControlEvent on Gato's bus and marks the row pending, so it shows a spinner until
 * removePendingPos is called. The child panel shows contacts, a tension grid for type 3 zones and
 * pulse settings for types 1 and 2, with buttons that open editing screens.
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

import com.cyvenia.data.ChannelState;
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

public class ChannelStateAdapter extends BaseExpandableListAdapter {
    private static final String TAG = "ChannelStateAdapter";
    private static final boolean DEBUG = true;
    private ChannelState mData;
    private Context mContext;
    private static final String TIME_FORMAT = "yyyy年MM月dd日";
    private static final String TIME_FORMAT2 = "yyyyMMdd";
    private static final String TIME_FORMAT_SHORT = "MM月dd日";
    /**
     * One grid adapter per group position, created on the first bind of a tension zone's child and
     * reused on later binds by swapping its items. Entries are keyed by position and stay in the
     * map when resetData or addListData changes the list.
     */
    private HashMap<Integer, GridItemAdapter> mAdapters = new HashMap<Integer, GridItemAdapter>();
    /**
     * Group positions whose control event has been posted and whose result is still awaited. While
     * a position is in this set, its row shows the spinner and no click listener is set on its
     * state area. getGroupView's click handler adds positions and removePendingPos removes them.
     */
    private HashSet<Integer> mPendingPositions = new HashSet<Integer>();

    public ChannelStateAdapter(Context context) {
        mContext = context;
    }

    /**
     * The int is boxed for HashSet.remove, so an absent position is a no-op. The list is redrawn
     * in either case, and a recycled row that was spinning stops in getGroupView's else branch.
     */
    public void removePendingPos(int pos) {
        Log.d(TAG, "removeIngPos:" + pos);
        mPendingPositions.remove(pos);
        notifyDataSetChanged();
    }

    /**
     * Replaces the whole data set. Pending positions and cached grid adapters are keyed by
     * position, so they stay attached to whatever rows now sit at those positions.
     */
    public void resetData(ChannelState data) {
        mData = data;
        notifyDataSetChanged();
    }

    @Override
    public int getGroupCount() {
        // Returns 0 until resetData supplies data with a page, so the list shows nothing before
        // the first load. When a page is present, its result list must be non-null.
        return mData != null && mData.getPage() != null ? mData.getPage().getResultList().size() : 0;
    }

    /**
     * Appends to the current result list in place, for loading further pages. The call is ignored
     * until resetData has been called, so a page that arrives first is dropped.
     */
    public void addListData(List<ChannelState.PageEntity.ResultListEntity> data) {
        if (mData != null) {
            mData.getPage().getResultList().addAll(data);
            notifyDataSetChanged();
        }
    }

    /**
     * Finds the first zone whose number equals the item's and copies the three pulse settings onto
     * it. zoneParam is cleared so that getChildView does not overwrite these values by parsing
     * zoneParam again. mData must be set, and each zone's number must be non-null for equals. If
     * no zone matches, the list is still redrawn.
     */
    public void updateItem(DefenceList.ListEntity item) {
        for (ChannelState.PageEntity.ResultListEntity zone : mData.getPage().getResultList()) {
            if (zone.getZoneNo().equals(item.getZoneNo())) {
                zone.setWorkmod(item.getWorkmod());
                zone.setSenslev(item.getSenslev());
                zone.setVoltlev(item.getVoltlev());
                zone.setZoneParam(null);
                break;
            }
        }
        notifyDataSetChanged();
    }

    /**
     * A null entity is ignored with no redraw. Otherwise the state, strain, strain value and
     * online flag are copied onto the first zone with the same number. Other fields, such as the
     * pulse settings, are left unchanged.
     */
    public void updateZoneState(ChannelState.PageEntity.ResultListEntity entity) {
        if (entity != null) {
            for (ChannelState.PageEntity.ResultListEntity e : mData.getPage().getResultList()) {
                if (e.getZoneNo().equals(entity.getZoneNo())) {
                    e.setZoneState(entity.getZoneState());
                    e.setZoneStrain(entity.getZoneStrain());
                    e.setZoneStrainVpt(entity.getZoneStrainVpt());
                    e.setZoneOnline(entity.getZoneOnline());
                    break;
                }
            }
            notifyDataSetChanged();
        }
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // Every zone has exactly one child, the detail panel built in getChildView, so expanding
        // any group shows one row.
        return 1;
    }

    @Override
    public Object getGroup(int groupPosition) {
        return mData.getPage().getResultList().get(groupPosition);
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        // Returns the child position itself rather than a data object. The child view reads its
        // data from the group's entity.
        return childPosition;
    }

    @Override
    public long getGroupId(int groupPosition) {
        // Ids are plain positions and hasStableIds returns false, so ids change whenever the list
        // is reordered or grows.
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public View getGroupView(final int groupPosition, boolean isExpanded, View convertView,
                             ViewGroup parent) {
        // Uses the view-holder pattern. A new row is inflated and its views are cached in a
        // GroupHolder tag; a recycled row reuses its tag. Every visible property below is set on
        // each bind, so values from a recycled row do not show through.
        GroupHolder holder = null;
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(R.layout.channel_header, parent, false);
            holder = new GroupHolder();
            holder.title = (TextView) convertView.findViewById(R.id.title);
            holder.desc = (TextView) convertView.findViewById(R.id.desc);
            holder.state = (ImageView) convertView.findViewById(R.id.defence_state);
            holder.defance_statetxt = (TextView) convertView.findViewById(R.id.defance_statetxt);
            holder.stateHolder = (RelativeLayout) convertView.findViewById(R.id.state_holder);
            holder.loading = (ImageView) convertView.findViewById(R.id.loading);
            convertView.setTag(holder);
        } else {
            holder = (GroupHolder) convertView.getTag();
        }
        // Declared final so the click listener below acts on the entity and position that were
        // bound at this moment.
        final ChannelState.PageEntity.ResultListEntity data = mData.getPage().getResultList().get(groupPosition);
        // A missing or empty zone name falls back to the last three characters of the zone number.
        // For example, "ZN00123" shows "123". A zone number of three characters or fewer, or an
        // empty one, shows the placeholder title instead.
        if (data.getZoneName() == null || TextUtils.isEmpty(data.getZoneName().toString())) {

            if (!TextUtils.isEmpty(data.getZoneNo()) && data.getZoneNo().length() > 3) {
                String name = data.getZoneNo().substring(data.getZoneNo().length() - 3);
                holder.title.setText(name);
            } else {
                holder.title.setText("防区名称:--");
            }
        } else {
            holder.title.setText(data.getZoneName().toString());
        }
        final StringBuilder sb = new StringBuilder();
        // Zone types 1 to 6 each add a type label. Any other value leaves the builder empty, so
        // the description shows only its prefix.
        switch (data.getZoneType()) {
            case 1:
                sb.append("脉冲电子围栏");
                // Shown only for armed zones, where the state is "4" or "4.0". A zoneVmp of "8,5"
                // gives "(+8kv ~ -5kv)". Without a comma, the raw value gets one "kv" suffix.
                if ("4".equals(data.getZoneState()) || "4.0".equals(data.getZoneState())) {
                    if (!TextUtils.isEmpty(data.getZoneVmp()) && data.getZoneVmp().contains(",")) {
                        String[] vmps = data.getZoneVmp().split(",");
                        sb.append("(").append("+" + vmps[0]);sb.append("kv ~ -");sb.append(vmps[1]);sb.append("kv");
                    } else {
                        sb.append("(").append(data.getZoneVmp());sb.append("kv");
                    }
                    sb.append(")");
                }
                break;
            // Type 2 formats the voltage range the same way as type 1. The range is shown only
            // while the zone is armed.
            case 2:
                sb.append("触网脉冲电子围栏");
                if ("4".equals(data.getZoneState()) || "4.0".equals(data.getZoneState())) {
                    if (!TextUtils.isEmpty(data.getZoneVmp()) && data.getZoneVmp().contains(",")) {
                        String[] vmps = data.getZoneVmp().split(",");
                        sb.append("(").append("+" + vmps[0]);sb.append("kv ~ -");sb.append(vmps[1]);sb.append("kv");
                    } else {
                        sb.append("(").append(data.getZoneVmp());sb.append("kv");
                    }
                    sb.append(")");
                }
                break;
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
        // Zone styles 1, 2 and 3 are 24-hour zones. They hide the arm icon and show only the armed
        // text for state "4" or "4.0", and the fault text for every other state, including
        // offline.
        if (data.getZoneStyle() == 2 || data.getZoneStyle() == 3 || data.getZoneStyle() == 1) {

            //24小时防区只显示布防或故障
            holder.state.setVisibility(View.GONE);
            StringBuilder sbs = new StringBuilder();
            sbs.append("24小时防区 ");
            if ("4".equals(data.getZoneState()) || "4.0".equals(data.getZoneState())) {//布防
                sbs.append("布防");
            } else {
                sbs.append("故障");
            }
            holder.defance_statetxt.setText(sbs.toString());
        } else {
            // Restores the icon after a recycled 24-hour row hid it. Each branch below replaces
            // the placeholder text set here.
            if (holder.state.getVisibility() != View.VISIBLE) {
                holder.state.setVisibility(View.VISIBLE);
                holder.defance_statetxt.setText("24小时防区 ");
            }


            //离线状态
            if (data.getZoneOnline() == 0) {
                holder.state.setImageResource(R.drawable.defence_close);
                holder.defance_statetxt.setText("离线");
            } else {
                //布防状态
                if (data.getZoneState() == null || "3".equals(data.getZoneState().trim()) || "3.0".equals(data.getZoneState().trim())) {

                    holder.state.setImageResource(R.drawable.defence_close);
                    holder.defance_statetxt.setText("撤防");
                } else {
                    if ("4".equals(data.getZoneState().trim()) || "4.0".equals(data.getZoneState().trim())) {//布防
                        holder.state.setImageResource(R.drawable.defence_open);
                        holder.defance_statetxt.setText("布防");
                    } else if (data.getZoneState().equals("1")) {//撤防中
                        holder.state.setImageResource(R.drawable.defence_close);
                        holder.defance_statetxt.setText("撤防中");
                    } else if (data.getZoneState().equals("2")) {//布防中
                        holder.state.setImageResource(R.drawable.defence_close);
                        holder.defance_statetxt.setText("布防中");
                    } else {
                        holder.state.setImageResource(R.drawable.defence_close);
                        if (data.getZoneOnline() == 0) {
                            holder.defance_statetxt.setText("离线");
                        } else {
                            holder.defance_statetxt.setText("--");
                        }
                    }

                }
            }
        }
        // The pending row hides the state area and spins the loader around its own centre, one
        // turn every 2000 ms, repeating until the animation is cleared. Each bind clears the old
        // animation and starts a new one.
        if (mPendingPositions.contains(groupPosition)) {
            Log.d(TAG, groupPosition + " is loading.");
            holder.stateHolder.setVisibility(View.GONE);
            holder.loading.setVisibility(View.VISIBLE);
            holder.loading.clearAnimation();
            final RotateAnimation rotateAnimation = new RotateAnimation(0, 360, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
            rotateAnimation.setDuration(2000);
            rotateAnimation.setRepeatCount(Animation.INFINITE);
            rotateAnimation.setRepeatMode(Animation.RESTART);
            holder.loading.startAnimation(rotateAnimation);
        } else {
            // A recycled row that was pending still has its loader visible and spinning. The
            // loader is stopped and hidden only when it is not already gone.
            if (holder.loading.getVisibility() != View.GONE) {
                Log.d(TAG, "cancel anim:" + groupPosition);
                holder.loading.clearAnimation();
                holder.loading.setVisibility(View.GONE);
            }
            holder.stateHolder.setVisibility(View.VISIBLE);
            // The listener is set again on every bind so that it uses this bind's entity and
            // position. The checks run in order: an offline zone gets a toast, a 24-hour zone is
            // ignored silently, and a zone already disarming ("1") or arming ("2") gets a toast.
            holder.stateHolder.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (data.getZoneOnline() == 0) {
                        Toast.makeText(mContext, "当前防区不在线，不能操作!", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    if (data.getZoneStyle() == 2 || data.getZoneStyle() == 3 || data.getZoneStyle() == 1) {
                        return;
                    }
                    if (data.getZoneState() != null && data.getZoneState().equals("1")) {
                        Toast.makeText(mContext, "正在撤防中，不能操作!", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    if (data.getZoneState() != null && data.getZoneState().equals("2")) {
                        Toast.makeText(mContext, "正在布防中，不能操作!", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    // A disarmed state can be "3", "3.0", empty or null. This posts a control
                    // event for the zone and marks the row pending until removePendingPos is called.
                    if (data.getZoneState() == null || TextUtils.isEmpty(data.getZoneState()) || "3".equals(data.getZoneState().trim()) || "3.0".equals(data.getZoneState().trim())) {//撤防状态
                        Gato.getBus().post(new DefenseControlEvent(data.getZoneNo(), 2, 3, groupPosition));
                        mPendingPositions.add(groupPosition);
                        notifyDataSetChanged();
                    } else {
                        // An armed zone ("4" or "4.0") posts the event with 1 and 4, the reverse
                        // of the disarm case, and marks the row pending. Any other state does
                        // nothing.
                        if (data.getZoneState() != null && (data.getZoneState().trim().equals("4") || data.getZoneState().trim().equals("4.0"))) {//布防状态
                            Gato.getBus().post(new DefenseControlEvent(data.getZoneNo(), 1, 4, groupPosition));
                            mPendingPositions.add(groupPosition);
                            notifyDataSetChanged();
                        }
                    }
                }
            });
        }
        return convertView;
    }

    /**
     * Level labels indexed by level minus one, so voltage levels 1 to 4 map to entries 0 to 3. The
     * sensitivity text below also draws on this array.
     */
    final String[] itemsDy = {"一级", "二级", "三级", "四级"};
    final String[] itemsLmd = {"一级", "二级"};

    @Override
    public View getChildView(final int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        // Works like getGroupView: the view is inflated once, its views are cached in a
        // ChildHolder tag, and it is rebound from the group's entity on every call.
        final ChannelState.PageEntity.ResultListEntity data = mData.getPage().getResultList().get(groupPosition);
        ChildHolder holder = null;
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

        // A null field shows only its label. An empty one shows "--". These three fields are
        // written again with the same values near the end of this method.
        if (data.getZonePhone() == null) {
            holder.deviceContractorTel.setText("防区电话:\n");
        } else {
            holder.deviceContractorTel.setText("防区电话:\n" + (TextUtils.isEmpty(data.getZonePhone().toString()) ? "--" : data.getZonePhone()));
        }

        if (data.getZoneLoc() == null) {
            holder.deviceAddr.setText("防区地理位置信息:\n");
        } else {
            holder.deviceAddr.setText("防区地理位置信息:\n" + (TextUtils.isEmpty(data.getZoneLoc().toString()) ? "--" : data.getZoneLoc()));
        }

        if (data.getZoneContactor() == null) {
            holder.deviceContractor.setText("紧急联系人:\n");
        } else {
            holder.deviceContractor.setText("紧急联系人:\n" + (TextUtils.isEmpty(data.getZoneContactor().toString()) ? "--" : data.getZoneContactor()));
        }

        // The parameter line is hidden for every zone type.
        holder.defense_param.setVisibility(View.GONE);
        // For a tension zone (type 3), zoneStrain holds rows separated by ";" and values separated
        // by ",". The rows become a four-column grid with a header row. For example,
        // "10,20,30;11,21,31" gives "", three column labels, then
        // "1","10","20","30","2","11","21","31", which is three rows of four cells. Rows need
        // exactly three values to stay aligned. zoneStrain must be non-null here.
        if (data.getZoneType() == 3) {
            holder.bottom.setVisibility(View.VISIBLE);
            String[] rows = data.getZoneStrain().split(";");
            ArrayList<String> items = new ArrayList<>();
            int rowNo = 0;
            for (int i = 0; i < rows.length; i++) {
                String row = rows[i];

                // The header cells go in only before the first row. An empty zoneStrain still
                // splits to one empty row, giving the header, "1" and one empty cell.
                if (i == 0) {
                    items.add("");
                    items.add("松弛");
                    items.add("静态");
                    items.add("拉紧");
                    rowNo++;
                    items.add(rowNo + "");
                    String[] subitems = row.split(",");
                    for (String iStr : subitems) {
                        items.add(iStr);
                    }
                } else {
                    rowNo++;
                    items.add(rowNo + "");
                    String[] subitems = row.split(",");
                    for (String iStr : subitems) {
                        items.add(iStr);
                    }
                }
            }

            // On the first bind for this position, a four-span non-scrolling layout manager, the
            // adapter and the border decoration are set up, and the adapter is cached. Later binds
            // only replace the cached adapter's items.
            if (mAdapters.get(groupPosition) == null) {
                GridItemAdapter adapter = new GridItemAdapter(items);
                GridManager manager = new GridManager(mContext, 4);
                holder.grid.setLayoutManager(manager);
                holder.grid.setAdapter(adapter);
                holder.grid.addItemDecoration(new DividerItemDecoration(convertView.getContext()));
                mAdapters.put(groupPosition, adapter);
            } else {
                mAdapters.get(groupPosition).resetItems(items);
            }
            // Covers a grid view that has never had an adapter, or has another position's, while
            // the map already holds one for this position.
            if (holder.grid.getAdapter() != mAdapters.get(groupPosition)) {
                holder.grid.setAdapter(mAdapters.get(groupPosition));
            }
            // useType 1 hides the edit button. Any other value shows it again, because a recycled
            // view may have hidden it.
            if (data.getUseType() == 1) {//借用模式
                holder.edit.setVisibility(View.GONE);
            } else {
                if (holder.edit.getVisibility() != View.VISIBLE)
                    holder.edit.setVisibility(View.VISIBLE);
            }
            // Only the zone number is passed to the tension settings screen.
            holder.edit.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Log.i(TAG, "onclick:" + groupPosition);
                    DefenceList.ListEntity defensData = new DefenceList.ListEntity();
                    defensData.setAddDate(data.getAddDate());
                    defensData.setDeviceNo(data.getDeviceNo());
                    defensData.setDeviceName(data.getDevicename());
                    defensData.setZoneDesc(data.getZoneDesc());
                    defensData.setZoneContactor(data.getZoneContactor());
                    defensData.setZoneLoc(data.getZoneLoc());
                    defensData.setZonePhone(data.getZonePhone());
                    defensData.setZoneState(data.getZoneState());
                    defensData.setZoneType(data.getZoneType());
                    defensData.setZoneVmp(data.getZoneVmp());
                    defensData.setZoneStrainVpt(data.getZoneStrainVpt());
                    defensData.setZoneOnline(data.getZoneOnline());
                    defensData.setZoneStrain(data.getZoneStrain());
                    defensData.setOperator(data.getOperator());
                    defensData.setZoneNo(data.getZoneNo());
                    defensData.setZoneName(data.getZoneName());
                    ZhangliConrolActivity.startZlsetpage(v.getContext(), data.getZoneNo());
                }

            });

        } else {
            holder.bottom.setVisibility(View.GONE);
        }

        // Pulse fences (type 1) and touch pulse fences (type 2) show the settings panel. All other
        // types hide it.
        if (data.getZoneType() == 2 || data.getZoneType() == 1) {
            holder.chuwang.setVisibility(View.VISIBLE);
            try {
                // When zoneParam has exactly three comma parts, they overwrite voltlev, senslev
                // and workmod on the entity itself. For example, "2,1,3" sets voltlev 2, senslev 1
                // and workmod 3. updateItem clears zoneParam, so the values it sets are the ones
                // shown. Any other part count leaves the fields unchanged.
                if (!TextUtils.isEmpty(data.getZoneParam())) {
                    String[] strs = data.getZoneParam().split(",");
                    if (strs.length == 3) {
                        data.setVoltlev(strs[0]);
                        data.setSenslev(strs[1]);
                        data.setWorkmod(strs[2]);
                    }
                }
            } catch (Exception e) {
                Log.e("", e.toString());
            }
            // Follows the same rule as the tension edit button: useType 1 hides the settings edit
            // button, and any other value shows it.
            if (data.getUseType() == 1) {//借用模式
                holder.zoneEdit.setVisibility(View.GONE);
            } else {
                if (holder.zoneEdit.getVisibility() != View.VISIBLE)
                    holder.zoneEdit.setVisibility(View.VISIBLE);
            }
            // Builds a snapshot of the zone at click time, after the zoneParam override above,
            // including the three pulse settings. The snapshot is passed to the settings screen
            // together with the zone number.
            holder.zoneEdit.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    DefenceList.ListEntity defensData = new DefenceList.ListEntity();
                    defensData.setAddDate(data.getAddDate());
                    defensData.setDeviceNo(data.getDeviceNo());
                    defensData.setDeviceName(data.getDevicename());
                    defensData.setZoneDesc(data.getZoneDesc());
                    defensData.setZoneContactor(data.getZoneContactor());
                    defensData.setZoneLoc(data.getZoneLoc());
                    defensData.setZonePhone(data.getZonePhone());
                    defensData.setZoneState(data.getZoneState());
                    defensData.setZoneType(data.getZoneType());
                    defensData.setZoneVmp(data.getZoneVmp());
                    defensData.setZoneStrainVpt(data.getZoneStrainVpt());
                    defensData.setZoneOnline(data.getZoneOnline());
                    defensData.setZoneStrain(data.getZoneStrain());
                    defensData.setOperator(data.getOperator());
                    defensData.setZoneNo(data.getZoneNo());
                    defensData.setZoneName(data.getZoneName());
                    defensData.setWorkmod(data.getWorkmod());
                    defensData.setVoltlev(data.getVoltlev());
                    defensData.setSenslev(data.getSenslev());
                    ChannelCwControlActivity.startPage(mContext, data.getZoneNo(), defensData);
                }

            });

            // Type 1 is always in pulse mode, so only the voltage line is shown. For example,
            // voltlev "2" shows the second label of itemsDy. A value of 0 or below shows the bare
            // label. A non-numeric value, or one above 4, throws inside the try and is only
            // logged, so the text from an earlier bind stays.
            if (data.getZoneType() == 1) {
                holder.zoneWork.setText("工作模式:脉冲");
                holder.zoneLmd.setVisibility(View.GONE);
                holder.zoneDianya.setVisibility(View.VISIBLE);
                if (TextUtils.isEmpty(data.getVoltlev())) {
                    holder.zoneDianya.setText("电压:");
                } else {
                    try {
                        final int d = Integer.parseInt(data.getVoltlev());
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
                // For type 2, workmod chooses the lines to show. Mode 1 shows voltage, mode 2
                // shows sensitivity and mode 3 shows both. Mode 0, an empty value or a value
                // outside 0 to 3 shows neither. parseInt here is outside any try, so a non-numeric
                // workmod throws out of this method.
                boolean showDy = false;
                boolean showLmd = false;
                if (TextUtils.isEmpty(data.getWorkmod())) {
                    holder.zoneWork.setText("工作模式:");
                } else {
                    switch (Integer.parseInt(data.getWorkmod())) {
                        case 0:
                            holder.zoneWork.setText("工作模式:");
                            break;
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
                    }
                }
                if (showDy) {
                    holder.zoneDianya.setVisibility(View.VISIBLE);
                    if (TextUtils.isEmpty(data.getVoltlev())) {
                        holder.zoneDianya.setText("电压:");
                    } else {
                        try {
                            final int d = Integer.parseInt(data.getVoltlev());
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
                        try {
                            final int d = Integer.parseInt(data.getSenslev());
                            String value = "灵敏度:";
                            // Only sensitivity 1 or 2 gets a label, taken from the first two
                            // entries of itemsDy. Other numbers show the bare label.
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

        if (data.getZonePhone() == null) {
            holder.deviceContractorTel.setText("防区电话:\n");
        } else {
            holder.deviceContractorTel.setText("防区电话:\n" + (TextUtils.isEmpty(data.getZonePhone().toString()) ? "--" : data.getZonePhone()));
        }

        if (data.getZoneLoc() == null) {
            holder.deviceAddr.setText("防区地理位置信息:\n");
        } else {
            holder.deviceAddr.setText("防区地理位置信息:\n" + (TextUtils.isEmpty(data.getZoneLoc()) ? "--" : data.getZoneLoc()));
        }

        if (data.getZoneContactor() == null) {
            holder.deviceContractor.setText("紧急联系人:\n");
        } else {
            holder.deviceContractor.setText("紧急联系人:\n" + (TextUtils.isEmpty(data.getZoneContactor().toString()) ? "--" : data.getZoneContactor()));
        }
        // Opens the general edit screen with a snapshot of the zone. Unlike the settings snapshot,
        // this copy does not set workmod, voltlev or senslev.
        holder.device_edit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.i(TAG, "onclick:" + groupPosition);
                DefenceList.ListEntity defensData = new DefenceList.ListEntity();
                defensData.setAddDate(data.getAddDate());
                defensData.setDeviceNo(data.getDeviceNo());
                defensData.setDeviceName(data.getDevicename());
                defensData.setZoneDesc(data.getZoneDesc());
                defensData.setZoneContactor(data.getZoneContactor());
                defensData.setZoneLoc(data.getZoneLoc());
                defensData.setZonePhone(data.getZonePhone());
                defensData.setZoneState(data.getZoneState());
                defensData.setZoneType(data.getZoneType());
                defensData.setZoneVmp(data.getZoneVmp());
                defensData.setZoneStrainVpt(data.getZoneStrainVpt());
                defensData.setZoneOnline(data.getZoneOnline());
                defensData.setZoneStrain(data.getZoneStrain());
                defensData.setOperator(data.getOperator());
                defensData.setZoneNo(data.getZoneNo());
                defensData.setZoneName(data.getZoneName());
                ChannelEditActivity.startChannel(v.getContext(), defensData);
            }

        });

        // String concatenation renders a null device name as "null".
        holder.device.setText("所属设备:" + data.getDevicename());
        if (data.getUseType() == 1) {//借用模式
            holder.device_edit.setVisibility(View.GONE);
        } else {
            if (holder.device_edit.getVisibility() != View.VISIBLE)
                holder.device_edit.setVisibility(View.VISIBLE);
        }
        return convertView;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        // The child row is not selectable. All interaction goes through the click listeners set in
        // getChildView.
        return false;
    }


    /**
     * Caches the child panel's views on the row's tag so that rebinding skips findViewById.
     */
    private class ChildHolder {
        TextView deviceContractor;
        TextView deviceContractorTel;
        TextView deviceAddr;
        TextView device_edit;
        TextView defense_param;
        TextView device;
        RelativeLayout top;
        RelativeLayout bottom;
        FixedRecylerView grid;
        TextView edit;
        LinearLayout chuwang;
        TextView zoneWork;
        TextView zoneDianya;
        TextView zoneLmd;
        TextView zoneEdit;

    }

    /**
     * Caches the group row's views on the row's tag. stateHolder is the clickable state area, and
     * loading is the spinner that replaces it while the row is pending.
     */
    private class GroupHolder {
        TextView title;
        TextView desc;
        ImageView state;
        TextView defance_statetxt;
        ImageView loading;
        RelativeLayout stateHolder;
    }

    /**
     * Supplies the tension grid's cells as a flat list of strings, which the four-span layout
     * manager wraps into rows.
     */
    class GridItemAdapter extends RecyclerView.Adapter<GridItemAdapter.ItemHolder> {

        ArrayList<String> mStrs = new ArrayList<>();

        /**
         * Copies the given list into its own list, so later changes to the caller's list do not
         * reach the grid. A null list gives an empty grid.
         */
        public GridItemAdapter(ArrayList<String> strs) {
            if (strs != null)
                mStrs.addAll(strs);
        }

        /**
         * Replaces every cell and redraws the whole grid. strs must be non-null, because addAll
         * throws on null.
         */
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
         * The payload-aware overload defers to the superclass, which calls the two-argument bind
         * below. Every bind therefore resets the cell text in full.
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
            // Inflated with the parent but not attached, so the cell gets the grid's layout params
            // and RecyclerView attaches it itself.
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

    /**
     * Draws one-pixel grid lines around every visible cell in the app's hint color. The theme's
     * list divider drawable is used only for its intrinsic width and height, which extend the
     * lines. The theme must provide that drawable, because its size is read on every draw.
     */
    public class DividerItemDecoration extends RecyclerView.ItemDecoration {

        private Drawable mDivider;

        private Paint mPaint;

        private final int[] ATTRS = new int[]{
                android.R.attr.listDivider
        };

        public DividerItemDecoration(Context context) {
            // The typed array is recycled as soon as the drawable has been read from it.
            final TypedArray typedArray = context.obtainStyledAttributes(ATTRS);
            mDivider = typedArray.getDrawable(0);
            typedArray.recycle();
            mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            mPaint.setColor(ContextCompat.getColor(context, R.color.device_home_counthint));
            mPaint.setStrokeWidth(1);
        }

        /**
         * Drawing in onDraw puts the lines beneath the cells.
         */
        @Override
        public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
            drawBorder(c, parent);
        }

        /**
         * Returns the span count of a grid layout manager, and -1 for any other manager or none.
         * GridManager extends GridLayoutManager, so the first branch handles it.
         */
        private int getSpanCount(RecyclerView parent) {
            int spanCount = -1;
            RecyclerView.LayoutManager layoutManager = parent.getLayoutManager();
            if (layoutManager instanceof GridLayoutManager) {
                spanCount = ((GridLayoutManager) layoutManager).getSpanCount();
            } else if (layoutManager instanceof GridManager) {
                spanCount = ((GridManager) layoutManager).getSpanCount();
            }
            return spanCount;
        }

        /**
         * For each visible cell, this draws its left and top lines. The right line is added only
         * for the last column: with four spans, that is indices 3, 7 and 11. The bottom line goes
         * on cells at or past (childCount / spans - 1) * spans, using integer division. For
         * example, 12 cells give 8, so cells 8 to 11 get one. 10 cells give 4, so cells 4 to 9 get
         * one.
         */
        public void drawBorder(Canvas c, RecyclerView parent) {
            final int childCount = parent.getChildCount();
            int spancount = getSpanCount(parent);
            for (int i = 0; i < childCount; i++) {
                final View child = parent.getChildAt(i);
                final RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child
                        .getLayoutParams();
                // rightEdge holds the child's right edge plus its right margin. right extends that by
                // the divider's intrinsic width.
                final int top = child.getTop() - params.topMargin;
                final int bottom = child.getBottom() + params.bottomMargin;
                final int rightEdge = child.getRight() + params.rightMargin;
                final int right = rightEdge + mDivider.getIntrinsicWidth();
                c.drawLine(child.getLeft(), top, child.getLeft(), bottom + mDivider.getIntrinsicHeight(), mPaint);
                if ((i + 1) % spancount == 0) {
                    c.drawLine(rightEdge, top, rightEdge, bottom + mDivider.getIntrinsicHeight(), mPaint);
                }
                if (i >= (childCount / spancount - 1) * spancount) {
                    c.drawLine(child.getLeft(), bottom, right, bottom, mPaint);
                }

                //绘制顶部分割线
                c.drawLine(child.getLeft(), child.getTop() - params.topMargin, right, child.getTop() - params.topMargin, mPaint);
            }
        }
    }

    /**
     * A grid layout manager whose canScrollVertically returns false, so the nested grid never
     * scrolls vertically by itself inside the list row.
     */
    class GridManager extends GridLayoutManager {

        /**
         * The constructor used for inflation from XML attributes. The adapter itself uses the
         * span-count constructor below.
         */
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

}
