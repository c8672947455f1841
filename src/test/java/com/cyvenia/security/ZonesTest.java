/*
 * Robolectric tests of the zone screens, driven as a user would and checked against the server's
 * zone records. Each test signs in and opens either the all-zones screen (ChannelStateActivity) or
 * one device's zones (ChannelListActivity). It waits in loaded until the expandable list has rows,
 * finds a zone's row through the adapter by zone number, and taps it. Results are awaited on the
 * server record (zoneIs) or on the screen (shows, paramsShown, dialogSays), and later moves the
 * main looper's clock on for the app's timed re-queries. header and expand index laid-out children
 * by flat position, which the tall screen keeps valid.
 */
package com.cyvenia.security;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.view.inputmethod.EditorInfo;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import com.cyvenia.data.ChannelState;
import com.cyvenia.data.DefenceList;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.concurrent.Callable;

import server.BackendServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Zone screens: all zones, a device's zones, batch arm/disarm, zone edit, parameters, tension. */
@Config(qualifiers = "w400dp-h2400dp") // every zone row shows without scrolling
public class ZonesTest extends AppTestBase {
    // ---------------------------------------------------------------- jobs

    @Test
    public void zoneManagementArmsAZoneAndSearchesByDevice() throws Exception {
        signIn("13800138000");
        Activity zones = open(new Intent(app(), ChannelStateActivity.class).putExtra(ChannelStateActivity.TITLE, "防区管理"));
        ExpandableListView list = loaded(zones);
        // Nine collapsed zone rows are laid out before any tap.
        assertEquals(9, list.getChildCount());
        assertEquals("撤防", state(header(list, "MK1002-01")));
        header(list, "MK1002-01").findViewById(R.id.state_holder).performClick();
        // The spinner shows as soon as the state is tapped, before the server replies.
        assertEquals(View.VISIBLE, header(list, "MK1002-01").findViewById(R.id.loading).getVisibility());
        // The server stores 布防 as "4" and 撤防 as "3", as the asserts further down show, so this
        // waits until the arm request has arrived.
        await(zoneIs("MK1002-01", "4"));
        settle(() -> ShadowToast.showedToast("恭喜您操作成功!")); // the app asks again 3.5 s after the reply
        assertEquals("布防", state(header(list, "MK1002-01")));

        click(zones, R.id.topsearch);
        pick("按设备搜索");
        Activity search = open(nextStarted(zones));
        type(search, R.id.search, "东门");
        ((TextView) search.findViewById(R.id.search)).onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        // loaded waits until the search results fill the new screen's list.
        final ExpandableListView found = loaded(search);
        // Only MK1001's four zones match, since MK1001 is 东门仓库主机, the name its detail row shows.
        assertEquals(4, found.getChildCount());
        assertEquals("所属设备:东门仓库主机", text(expand(found, "MK1001-04"), R.id.device));
    }

    @Test
    public void deviceZonesArmOneThenBatchArmTheTickedOnes() throws Exception {
        signIn("13800138000");
        Activity zones = device("MK1001");
        ExpandableListView list = loaded(zones);
        header(list, "MK1001-01").findViewById(R.id.state_holder).performClick(); // armed: disarm it
        await(zoneIs("MK1001-01", "3"));
        settle(() -> ShadowToast.showedToast("恭喜您操作成功!")); // the app asks again 3.5 s after the reply
        assertEquals("撤防", state(header(list, "MK1001-01")));

        // Batch mode: the toolbar label turns to 取消 and the zones that can be toggled come ticked.
        click(zones, R.id.allselect);
        assertEquals("取消", text(zones.findViewById(R.id.toolbar), R.id.allselect));
        // The 24-hour zone gets no tick box, so a batch leaves it out.
        assertEquals(View.GONE, header(list, "MK1001-04").findViewById(R.id.device_check).getVisibility());
        header(list, "MK1001-03").findViewById(R.id.device_check).performClick(); // untick
        click(zones, R.id.select_bufang);
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        ((TextView) ask.findViewById(R.id.input)).setText("888888");
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await(dialogSays("恭喜您批量布防成功!\n后台可能需要几分钟响应时间，请您稍后查看!"));
        // The ticked -01 and -02 are armed, and the unticked -03 keeps "3".
        assertEquals("4", server.zones.get("MK1001-01").zoneState);
        assertEquals("4", server.zones.get("MK1001-02").zoneState);
        assertEquals("3", server.zones.get("MK1001-03").zoneState);
        // The batch board hides once the batch succeeds.
        assertEquals(View.GONE, zones.findViewById(R.id.select_board).getVisibility());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The list shows 布防 only after 12 s of clock, when it reads the zones again.
        later(12000);
        await(shows(list, "MK1001-01", "布防"));
    }

    @Test
    public void zoneEditIsSavedAndShownByTheList() throws Exception {
        signIn("13800138000");
        Activity zones = device("MK1001");
        ExpandableListView list = loaded(zones);
        // device_edit sits in the zone's detail row, so the row is expanded first.
        expand(list, "MK1001-01").findViewById(R.id.device_edit).performClick();
        Activity edit = open(nextStarted(zones));
        assertEquals("东墙围栏", text(edit.getWindow().getDecorView(), R.id.defense_nameedit));
        type(edit, R.id.defense_nameedit, "东墙A段");
        type(edit, R.id.defense_contractoredit, "张师傅");
        type(edit, R.id.defense_contractorteledit, "13811112222");
        type(edit, R.id.defense_loc_edit, "东侧围墙");
        click(edit, R.id.submit);
        awaitToast("防区修改成功!");
        assertTrue(edit.isFinishing());
        BackendServer.Zone z = server.zones.get("MK1001-01");
        assertEquals("东墙A段/张师傅/13811112222/东侧围墙", z.zoneName + "/" + z.zoneContactor + "/" + z.zonePhone + "/" + z.zoneLoc);
        // The header's title is polled until the list shows the saved name.
        await(new Callable<Boolean>() {
            public Boolean call() {
                return "东墙A段".equals(text(header(list, "MK1001-01"), R.id.title));
            }
        });
    }

    @Test
    public void parametersOpenWithTheStoredLevelsFromBothListsAndKeepTheVoltage() throws Exception {
        signIn("13800138000");
        Activity zones = open(new Intent(app(), ChannelStateActivity.class));
        ExpandableListView list = loaded(zones);
        expand(list, "MK1001-02").findViewById(R.id.device_zoneedit).performClick();
        Activity cw = open(nextStarted(zones));
        // levels reads mode/voltage/sensitivity: MK1001-02 starts in the combined mode with
        // voltage 三级 and sensitivity 一级.
        assertEquals("脉冲&触网/三级/一级", levels(cw));
        click(cw, R.id.defense_workedit);
        pick("脉冲");
        // Pulse mode hides the sensitivity setting.
        assertEquals(View.GONE, cw.findViewById(R.id.lmd_top).getVisibility());
        // Stored as voltlev,senslev,workmod: 三级 is 3, and pulse-only is workmod 1 with sensitivity
        // 0.
        save(cw, "MK1001-02", "3,0,1");
        await(paramsShown(list, "MK1001-02", "工作模式:脉冲 电压:三级"));

        // saved in pulse mode (sensitivity 0), then switched back: the voltage stays
        Activity device = device("MK1001");
        list = loaded(device);
        expand(list, "MK1001-02").findViewById(R.id.device_zoneedit).performClick();
        cw = open(nextStarted(device));
        // Sensitivity shows empty, since 0 was stored in pulse mode.
        assertEquals("脉冲/三级/", levels(cw));
        click(cw, R.id.defense_workedit);
        pick("触网&脉冲");
        assertEquals("触网&脉冲/三级/", levels(cw));
        click(cw, R.id.defense_dyhedit);
        pick("四级");
        click(cw, R.id.defense_lmdedit);
        pick("二级");
        // 四级 is 4, sensitivity 二级 is 2 and the combined mode is workmod 3, which the list names
        // 脉冲&触网.
        save(cw, "MK1001-02", "4,2,3");
        await(paramsShown(list, "MK1001-02", "工作模式:脉冲&触网 电压:四级"));
    }

    @Test
    public void aPulseOnlyZoneSavedUnchangedKeepsItsVoltage() throws Exception {
        signIn("13800138000");
        Activity zones = device("MK1001");
        expand(loaded(zones), "MK1001-01").findViewById(R.id.device_zoneedit).performClick();
        Activity cw = open(nextStarted(zones));
        assertEquals("脉冲/二级/", levels(cw));
        // Saved unchanged, voltage 二级 stays 2, with sensitivity 0 and mode 1.
        save(cw, "MK1001-01", "2,0,1");
    }

    @Test
    public void tensionGridShowsEveryRowAndThresholdsAreSaved() throws Exception {
        signIn("13800138000");
        Activity zones = device("MK1001");
        View child = expand(loaded(zones), "MK1001-03");
        ViewGroup grid = (ViewGroup) child.findViewById(R.id.grid);
        // All 16 values of the tension zone show, the last being 58.
        assertEquals(16, grid.getChildCount());
        assertEquals("58", ((TextView) grid.getChildAt(15)).getText().toString());
        child.findViewById(R.id.defnce_edit).performClick();
        Activity zl = open(nextStarted(zones));
        type(zl, R.id.defense_ljedit, "100");
        type(zl, R.id.defense_scedit, "15");
        click(zl, R.id.submit);
        // A tension above 99 is refused on the screen and nothing is saved.
        assertEquals("拉紧阈值的范围区间在10~99，请重新设置", ShadowToast.getTextOfLatestToast());
        type(zl, R.id.defense_ljedit, "80");
        click(zl, R.id.submit);
        awaitToast("恭喜您设置张力阈值成功!");
        // Stored as the defense_scedit value and then the tension: 15 and 80 give "15,80".
        assertEquals("15,80", server.zones.get("MK1001-03").zoneStrainVpt);
        assertTrue(zl.isFinishing());
    }

    // ---------------------------------------------------------------- rules

    @Test
    public void twentyFourHourAndOfflineZonesAreNotToggledAndOperatorsCannotEdit() throws Exception {
        signIn("13800138000");
        Activity zones = open(new Intent(app(), ChannelStateActivity.class));
        ExpandableListView list = loaded(zones);
        // A 24-hour zone shows its type before its state, and tapping it starts no request.
        assertEquals("24小时防区 布防", state(header(list, "MK1001-04")));
        header(list, "MK1001-04").findViewById(R.id.state_holder).performClick();
        assertEquals(View.GONE, header(list, "MK1001-04").findViewById(R.id.loading).getVisibility());
        assertEquals("离线", state(header(list, "MK1003-01"))); // its device is offline
        header(list, "MK1003-01").findViewById(R.id.state_holder).performClick();
        assertEquals("当前防区不在线，不能操作!", ShadowToast.getTextOfLatestToast());
        // After 3.5 s only the offline toast has shown: the 24-hour tap made none and nothing
        // later adds one.
        later(3500);
        assertEquals(1, ShadowToast.shownToastCount());
        // Neither zone changed on the server.
        assertEquals("4", server.zones.get("MK1001-04").zoneState);
        assertEquals("4", server.zones.get("MK1003-01").zoneState);
        // The edit button is hidden in MK1002's zones but shown for MK1001's, its 24-hour zone
        // included.
        assertEquals(View.GONE, expand(list, "MK1002-01").findViewById(R.id.device_edit).getVisibility());
        assertEquals(View.VISIBLE, expand(list, "MK1001-04").findViewById(R.id.device_edit).getVisibility());
    }

    @Test
    public void rowsReadAMissingOrDecimalStateAndTensionGridsShowNewStrainData() throws Exception {
        signIn("13800138000");
        BackendServer.Zone pulse = server.zones.get("MK1001-01"), allDay = server.zones.get("MK1001-04");
        BackendServer.Zone vibration = server.zones.get("MK1002-01"), second = server.zones.get("MK1002-02");
        // A null state and "4.0" test how rows read the state; zoneType 3 makes MK1002-02 a
        // tension zone whose grid comes from the comma-separated zoneStrain.
        pulse.zoneState = null;
        allDay.zoneState = null;
        vibration.zoneState = "4.0";
        second.zoneType = 3;
        second.zoneStrain = "20,40,61";
        try {
            final ChannelStateActivity zones = (ChannelStateActivity) open(new Intent(app(), ChannelStateActivity.class));
            final ExpandableListView list = loaded(zones);
            // A missing state reads as 撤防 for an ordinary zone but 故障 for a 24-hour one, and "4.0"
            // reads as 布防, as "4" does.
            assertEquals("撤防", state(header(list, "MK1001-01")));
            assertEquals("24小时防区 故障", state(header(list, "MK1001-04")));
            assertEquals("布防", state(header(list, "MK1002-01")));
            assertEquals("61", lastCell(expand(list, "MK1002-02")));
            // New strain data must show after a refresh, first on the all-zones screen and then on
            // the device's own.
            second.zoneStrain = "20,40,62";
            zones.onRefresh();
            settle(() -> "62".equals(lastCell(expand(list, "MK1002-02"))));

            assertEquals("撤防", state(header(loaded(device("MK1001")), "MK1001-01")));
            final ChannelListActivity device = (ChannelListActivity) device("MK1002");
            final ExpandableListView zonesOfDevice = loaded(device);
            assertEquals("布防", state(header(zonesOfDevice, "MK1002-01")));
            assertEquals("62", lastCell(expand(zonesOfDevice, "MK1002-02")));
            second.zoneStrain = "20,40,63";
            device.onRefresh();
            settle(() -> "63".equals(lastCell(expand(zonesOfDevice, "MK1002-02"))));
        } finally {
            // Puts back the values the rest of this class expects, even when an assert failed.
            pulse.zoneState = "4";
            allDay.zoneState = "4";
            vibration.zoneState = "3";
            second.zoneType = 4;
            second.zoneStrain = "";
        }
    }

    @Test
    public void batchNeedsASelectionAndAnOnlineDevice() throws Exception {
        signIn("13800138000");
        Activity zones = device("MK1001");
        ExpandableListView list = loaded(zones);
        click(zones, R.id.allselect);
        // Unticks every zone that had a tick; MK1001-04 has none, so nothing stays selected.
        for (String no : new String[]{"MK1001-01", "MK1001-02", "MK1001-03"}) {
            header(list, no).findViewById(R.id.device_check).performClick();
        }
        click(zones, R.id.select_chefang);
        assertEquals("请选择需要撤防的防区!", ShadowToast.getTextOfLatestToast());
        // An empty selection opens no input dialog.
        assertFalse(ShadowDialog.getLatestDialog() instanceof AlertDialog);

        Activity offline = device("MK1003");
        list = loaded(offline);
        // The zones of the offline MK1003 can still be selected and the input asked for; the
        // refusal comes only after the request.
        assertEquals("离线", state(header(list, "MK1003-02")));
        click(offline, R.id.allselect);
        click(offline, R.id.select_bufang);
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        ((TextView) ask.findViewById(R.id.input)).setText("123123");
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        awaitToast("设备已离线，不能操作!");
        // The refusal leaves MK1003-02 disarmed.
        assertEquals("3", server.zones.get("MK1003-02").zoneState);

        server.zones.get("MK2001-01").zoneStyle = 1; // a device with 24-hour zones only
        signIn("13900139000");
        Activity only24h = device("MK2001");
        loaded(only24h);
        click(only24h, R.id.allselect);
        // With only 24-hour zones nothing can be ticked, so batch mode is refused and its board
        // stays hidden.
        assertEquals("没有可以布撤防的防区!", ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, only24h.findViewById(R.id.select_board).getVisibility());
    }

    // ---------------------------------------------------------------- helpers

    /** The device list's 防区列表 for a device. */
    private Activity device(String deviceNo) throws Exception {
        // The intent is started from the application context, then taken from the application's
        // started activities and opened.
        ChannelListActivity.startChannelList(app(), deviceNo, 0);
        return open(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    private Activity open(Intent intent) throws Exception {
        // Loads the class named in the intent's component and opens it with that intent, so the
        // intent's extras arrive.
        return open(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent);
    }

    private static ExpandableListView loaded(Activity activity) throws Exception {
        final ExpandableListView list = (ExpandableListView) activity.findViewById(R.id.channel_list);
        await(new Callable<Boolean>() {
            public Boolean call() {
                // At least one laid-out row means the zone list has arrived.
                return list.getChildCount() > 0;
            }
        });
        return list;
    }

    /** The parameter screen's mode, voltage and sensitivity. */
    private static String levels(Activity cw) {
        View root = cw.getWindow().getDecorView();
        // Joined with "/", for example "脉冲/三级/" when the sensitivity field is empty.
        return text(root, R.id.defense_workedit) + "/" + text(root, R.id.defense_dyhedit) + "/" + text(root, R.id.defense_lmdedit);
    }

    /** Saves the parameter screen, checks what the stand-in stored, and lets the screen close. */
    private static void save(Activity cw, String zoneNo, String stored) throws Exception {
        click(cw, R.id.submit);
        // The server record is checked once this reply dialog shows.
        await(dialogSays("恭喜您设置成功!\n后台可能需要几分钟响应时间，请您稍后查看!"));
        BackendServer.Zone z = server.zones.get(zoneNo);
        assertEquals(stored, z.voltlev + "," + z.senslev + "," + z.workmod);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The screen finishes within 10 s of the dialog closing; the further 3.5 s lets the list's
        // timed re-query run before the caller goes on.
        later(10000);
        assertTrue(cw.isFinishing());
        later(3500);
    }

    private static void later(long ms) {
        // idle runs what is due now; idleFor then moves the clock on by ms, running tasks that
        // come due on the way.
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** The header row of a zone on the list. */
    private static View header(ExpandableListView list, String zoneNo) {
        // Idles first so pending adapter changes and layout apply before rows are looked up.
        shadowOf(Looper.getMainLooper()).idle();
        ExpandableListAdapter a = list.getExpandableListAdapter();
        for (int g = 0; g < a.getGroupCount(); g++) {
            Object o = a.getGroup(g);
            // The two list screens fill their adapters with different entity types, and both carry
            // a zone number; any other type throws ClassCastException.
            String no = o instanceof DefenceList.ListEntity ? ((DefenceList.ListEntity) o).getZoneNo()
                    : ((ChannelState.PageEntity.ResultListEntity) o).getZoneNo();
            if (no.equals(zoneNo)) {
                // getChildAt counts only laid-out rows, so its index equals the flat position only
                // while the list is not scrolled.
                return list.getChildAt(list.getFlatListPosition(ExpandableListView.getPackedPositionForGroup(g)));
            }
        }
        throw new AssertionError("no zone " + zoneNo);
    }

    /** Taps a zone's row open and returns its detail row. */
    private static View expand(ExpandableListView list, String zoneNo) {
        View row = header(list, zoneNo);
        int flat = list.getPositionForView(row);
        // Clicks only a collapsed group, because a click on an expanded group would collapse it.
        if (!list.isGroupExpanded(ExpandableListView.getPackedPositionGroup(list.getExpandableListPosition(flat)))) {
            list.performItemClick(row, flat, list.getItemIdAtPosition(flat));
        }
        // Called again for its idle, so the expansion is laid out.
        header(list, zoneNo);
        // The detail row is the next flat position, because each zone has one detail row.
        return list.getChildAt(flat + 1);
    }

    /** The last value in a tension zone's grid. */
    private static String lastCell(View child) {
        ViewGroup grid = (ViewGroup) child.findViewById(R.id.grid);
        return ((TextView) grid.getChildAt(grid.getChildCount() - 1)).getText().toString();
    }

    private static String state(View header) {
        return text(header, R.id.defance_statetxt);
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static Callable<Boolean> zoneIs(final String zoneNo, final String state) {
        return new Callable<Boolean>() {
            public Boolean call() {
                // Polled by await; reads the server record, not the screen.
                return state.equals(server.zones.get(zoneNo).zoneState);
            }
        };
    }

    private static Callable<Boolean> shows(final ExpandableListView list, final String zoneNo, final String state) {
        return new Callable<Boolean>() {
            public Boolean call() {
                return state.equals(state(header(list, zoneNo)));
            }
        };
    }

    /** The zone's detail row shows this work mode and voltage. */
    private static Callable<Boolean> paramsShown(final ExpandableListView list, final String zoneNo, final String params) {
        return new Callable<Boolean>() {
            public Boolean call() {
                // Expanding on every poll is harmless, because expand clicks only a collapsed
                // group. The two texts are joined with a space, as in "工作模式:脉冲 电压:三级".
                View child = expand(list, zoneNo);
                return params.equals(text(child, R.id.device_work) + " " + text(child, R.id.device_dianya));
            }
        };
    }

    private static Callable<Boolean> dialogSays(final String message) {
        return new Callable<Boolean>() {
            public Boolean call() {
                Dialog d = ShadowDialog.getLatestDialog();
                // No dialog, or a dismissed one, never matches; android.R.id.message is an
                // AlertDialog's message view.
                View m = d == null || !d.isShowing() ? null : d.findViewById(android.R.id.message);
                return m != null && message.equals(((TextView) m).getText().toString());
            }
        };
    }

    /** Picks an entry of the popup (menu or list picker) showing on top. */
    private static void pick(String entry) {
        shadowOf(Looper.getMainLooper()).idle();
        // The last root name is the newest window, which is the popup just shown.
        String[] names = WindowManagerGlobal.getInstance().getViewRootNames();
        ListView menu = listIn(WindowManagerGlobal.getInstance().getRootView(names[names.length - 1]));
        // Only laid-out entries are searched, and an entry matches when any TextView in it shows
        // exactly the text.
        for (int i = 0; i < menu.getChildCount(); i++) {
            if (hasText(menu.getChildAt(i), entry)) {
                menu.performItemClick(menu.getChildAt(i), i, menu.getItemIdAtPosition(i));
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        throw new AssertionError("no entry " + entry);
    }

    private static ListView listIn(View v) {
        // Depth-first; returns the first ListView, the given view included, or null.
        if (v instanceof ListView) return (ListView) v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            ListView l = listIn(((ViewGroup) v).getChildAt(i));
            if (l != null) return l;
        }
        return null;
    }

    private static boolean hasText(View v, String text) {
        // A TextView is judged on its own text, and a group is searched depth-first.
        if (v instanceof TextView) return text.equals(((TextView) v).getText().toString());
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            if (hasText(((ViewGroup) v).getChildAt(i), text)) return true;
        }
        return false;
    }
}
