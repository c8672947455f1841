/*
 * Covers the alarm screens against the server's seeded alarms: the paged records list, the alarm
 * tab on the main screen, the five search modes, and handling a single alarm. loaded checks paging
 * by comparing the adapter count, less any footer row, with an expected total. rows reads the
 * visible rows as name|type|state|time strings. Changing the server's token ends the session, so
 * the next request returns no page; the tests use this to check the empty-list toasts. Every test
 * starts signed in by the @Before method.
 */
package com.cyvenia.security;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.DatePicker;
import android.widget.ListView;
import android.widget.TextView;

import com.cyvenia.ui.AnimRFRecyclerView;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.Callable;

import server.BackendServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Alarm records, the alarm tab, search and handling an alarm, against the stand-in's 22 alarms. */
public class AlarmsTest extends AppTestBase {
    private BackendServer.User user;

    @Before
    public void logIn() {
        // The user is kept so tests can change its server-side token.
        user = signIn("13800138000");
    }

    /** Pulls the list down as a user does, with the session already ended elsewhere. */
    private static void pullAfterSessionEnded(BackendServer.User u, Activity a, SwipeRefreshLayout.OnRefreshListener list) {
        // The server token no longer matches the stored one, so the next list request gets no page
        // back.
        u.token = "token-elsewhere";
        ((SwipeRefreshLayout) a.findViewById(R.id.alarm_swipe)).setRefreshing(true);
        list.onRefresh();
    }

    private static RecyclerView list(Activity a) {
        return (RecyclerView) a.findViewById(R.id.alarmlist);
    }

    /** The rows on screen as "name|type|state|time". */
    private static List<String> rows(Activity a) {
        List<String> rows = new ArrayList<>();
        RecyclerView list = list(a);
        // Only attached children are read, so this returns what is laid out, not the whole
        // adapter. Children without a name view, such as the footer, are skipped.
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            TextView name = (TextView) row.findViewById(R.id.alarm_defencename);
            if (name != null) {
                rows.add(name.getText() + "|" + text(row, R.id.alarm_type) + "|" + text(row, R.id.alarm_state_txt) + "|" + text(row, R.id.alarm_time));
            }
        }
        return rows;
    }

    private static View footer(View view) {
        // The footer is found by its loading text, searching depth-first; null if none is found.
        if (view instanceof TextView && "正在加载…".equals(((TextView) view).getText().toString())) {
            return view;
        }
        View found = null;
        for (int i = 0; found == null && view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            found = footer(((ViewGroup) view).getChildAt(i));
        }
        return found;
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static Callable<Boolean> loaded(final Activity a, final int count) {
        return new Callable<Boolean>() {
            @Override
            public Boolean call() {
                RecyclerView.Adapter<?> adapter = list(a).getAdapter();
                // AnimRFRecyclerView counts a footer row in its adapter. For example, 10 alarms
                // give getItemCount 11, and 11-1 = 10.
                int footer = list(a) instanceof AnimRFRecyclerView ? 1 : 0;
                // Rows must also be on screen, so a count reached before layout does not pass.
                return adapter != null && adapter.getItemCount() - footer == count && !rows(a).isEmpty();
            }
        };
    }

    private static Intent type(int type) {
        return new Intent().putExtra("ALARM_TYPE", type);
    }

    private BackendServer.Alarm alarm(String id) {
        for (BackendServer.Alarm a : server.alarms) {
            if (a.id.equals(id)) {
                return a;
            }
        }
        // Returns null for an unknown id, so assertions on its fields then throw.
        return null;
    }

    private static String day(int daysBack) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DAY_OF_MONTH, -daysBack);
        // Today minus daysBack in the device clock and default zone; 0 gives today.
        return new SimpleDateFormat("yyyy-MM-dd").format(c.getTime());
    }

    @Test
    public void recordsPageOnScrollUpToTheLastPageAndRefreshFromPageOne() throws Exception {
        final GalaxyAlarmAllActivity a = open(GalaxyAlarmAllActivity.class, type(-1));
        settle(loaded(a, 10));
        final RecyclerView list = list(a);
        // Pages hold 10 alarms. Two scrolls take the list from 10 to 20 and then to 22, a last
        // page of 2.
        for (int count : new int[]{20, 22}) {
            list.smoothScrollToPosition(list.getAdapter().getItemCount() - 1);
            settle(loaded(a, count));
        }
        // the last page: no footer and no further request, however far it is scrolled
        list.smoothScrollToPosition(list.getAdapter().getItemCount() - 1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // Still 22 plus the footer row: no further page was requested.
        assertEquals(22, list.getAdapter().getItemCount() - 1);
        assertTrue(rows(a).toString(), rows(a).get(rows(a).size() - 1).startsWith("办公楼主机:机房|火警|未处理|" + day(60)));
        // On the last page the footer's parent is hidden.
        assertEquals(View.GONE, ((View) footer(list).getParent()).getVisibility());
        // a pull starts again at page 1
        ((FragmentGalaxyAlarm) a.getSupportFragmentManager().findFragmentById(R.id.container)).onRefresh();
        settle(loaded(a, 10));
        // the menu opens the five search modes
        click(a, R.id.search);
        ListView menu = (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        // Position 4 of the five-entry menu opens the zone-name search.
        assertEquals(5, menu.getAdapter().getCount());
        menu.performItemClick(null, 4, 0);
        Intent search = nextStarted(a);
        assertEquals(AlarmSearchActivity.class.getName(), search.getComponent().getClassName());
        assertEquals(AlarmSearchActivity.SEARCH_TYPE_BY_DEFENSENAME, search.getIntExtra("ALARM_TYPE", 0));
        // recreated, it keeps one list
        ActivityController<?> c = opened.get(opened.size() - 1);
        c.recreate();
        // Recreating must not add a second fragment to the container.
        assertEquals(1, ((GalaxyAlarmAllActivity) c.get()).getSupportFragmentManager().getFragments().size());
        settle(loaded((Activity) c.get(), 10));
        // a reply without a page empties the list and says so
        pullAfterSessionEnded(user, (Activity) c.get(), (FragmentGalaxyAlarm) ((GalaxyAlarmAllActivity) c.get()).getSupportFragmentManager().findFragmentById(R.id.container));
        awaitToast("暂无报警记录!");
        settle(() -> rows((Activity) c.get()).isEmpty());
    }

    @Test
    @Config(qualifiers = "w400dp-h1100dp")
    public void alarmTabTogglesBetweenUnhandledAndAllAndPagesOnScroll() throws Exception {
        final MainActivity a = open(MainActivity.class, new Intent());
        click(a, R.id.tab_two);
        settle(loaded(a, 10));
        // The button shows the filter a tap switches to. While it reads unhandled, the list still
        // contains handled rows.
        assertEquals("未处理", text(a.getWindow().getDecorView(), R.id.alarm_state));
        assertTrue(rows(a).toString().contains("已处理"));
        click(a, R.id.alarm_state);
        assertEquals("全部", text(a.getWindow().getDecorView(), R.id.alarm_state));
        settle(loaded(a, 10));
        assertFalse(rows(a).toString(), rows(a).toString().contains("已处理") || rows(a).toString().contains("误报"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500)); // the list has come to rest
        list(a).smoothScrollToPosition(9); // at rest on the last row: the next page of the unhandled
        // Expected: every unhandled alarm except those of device MK2001, so that device's alarms
        // stay out of this tab.
        settle(loaded(a, (int) server.alarms.stream().filter(x -> x.istate == 0 && !x.deviceNo.equals("MK2001")).count()));
        click(a, R.id.alarm_state);
        assertEquals("未处理", text(a.getWindow().getDecorView(), R.id.alarm_state));
        settle(loaded(a, 10));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        list(a).smoothScrollToPosition(9);
        // In the all-states mode, scrolling pages on to 20.
        settle(loaded(a, 20));
        // The main screen may hold several fragments; only the FragmentAlarm is pulled.
        for (Fragment f : a.getSupportFragmentManager().getFragments()) {
            if (f instanceof FragmentAlarm) {
                pullAfterSessionEnded(user, a, (FragmentAlarm) f);
            }
        }
        awaitToast("暂无未处理报警!");
        settle(() -> rows(a).isEmpty());
    }

    @Test
    @Config(qualifiers = "w400dp-h2400dp")
    public void searchByTypeDeviceAndZone() throws Exception {
        AlarmSearchActivity byType = open(AlarmSearchActivity.class, type(AlarmSearchActivity.SEARCH_TYPE_BYALARMTYPE));
        click(byType, R.id.type_fire);
        // The fire filter returns 4 alarms, all of that type.
        settle(loaded(byType, 4));
        for (String row : rows(byType)) {
            assertTrue(row, row.contains("|火警|"));
        }
        AlarmSearchActivity byDevice = open(AlarmSearchActivity.class, type(AlarmSearchActivity.SEARCH_TYPE_BY_DEVICENAME));
        type(byDevice, R.id.search, "停车场");
        ((TextView) byDevice.findViewById(R.id.search)).onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        // A partial device name matches, and every row belongs to that device.
        settle(loaded(byDevice, 4));
        for (String row : rows(byDevice)) {
            assertTrue(row, row.startsWith("南区停车场:"));
        }
        AlarmSearchActivity byZone = open(AlarmSearchActivity.class, type(AlarmSearchActivity.SEARCH_TYPE_BY_DEFENSENAME));
        type(byZone, R.id.search, "机房");
        ((TextView) byZone.findViewById(R.id.search)).onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        settle(loaded(byZone, 3));
        for (String row : rows(byZone)) {
            assertTrue(row, row.startsWith("办公楼主机:机房|火警|"));
        }
        // a pull with the name cleared is refused: the list empties and the pull ends
        type(byZone, R.id.search, "");
        SwipeRefreshLayout pull = (SwipeRefreshLayout) byZone.findViewById(R.id.alarm_swipe);
        pull.setRefreshing(true);
        // The search screen is itself the refresh listener.
        byZone.onRefresh();
        awaitToast("请输入防区名称");
        assertFalse(pull.isRefreshing());
        settle(() -> rows(byZone).isEmpty());
    }

    @Test
    @Config(qualifiers = "w400dp-h2400dp")
    public void unhandledSearchShowsOnlyUnhandledAndAnEmptyResultSaysSo() throws Exception {
        AlarmSearchActivity undone = open(AlarmSearchActivity.class, type(AlarmSearchActivity.SEARCH_TYPE_UNDEAL));
        settle(loaded(undone, 10));
        for (String row : rows(undone)) {
            assertTrue(row, row.contains("|未处理|"));
        }
        AlarmSearchActivity byZone = open(AlarmSearchActivity.class, type(AlarmSearchActivity.SEARCH_TYPE_BY_DEFENSENAME));
        ((TextView) byZone.findViewById(R.id.search)).onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        // An empty zone name is refused before anything is sent.
        awaitToast("请输入防区名称");
        type(byZone, R.id.search, "没有这个防区");
        ((TextView) byZone.findViewById(R.id.search)).onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        awaitToast("未搜索到报警记录!");
        // Only the footer row is left in the adapter.
        assertEquals(0, list(byZone).getAdapter().getItemCount() - 1);
    }

    @Test
    @Config(qualifiers = "w400dp-h2400dp")
    public void dateSearchDefaultsToThirtyDaysAndKeepsBothEndsOfThePickedRange() throws Exception {
        AlarmSearchActivity a = open(AlarmSearchActivity.class, type(AlarmSearchActivity.SEARCH_TYPE_BYTIME));
        // The default range ends today and starts 30 days back; each button shows a label and a
        // date on two lines.
        assertEquals("起始\n" + day(30), text(a.getWindow().getDecorView(), R.id.datestart));
        assertEquals("结束\n" + day(0), text(a.getWindow().getDecorView(), R.id.dateend));
        pickDate(a, R.id.datestart, 35);
        pickDate(a, R.id.dateend, 28);
        assertEquals("起始\n" + day(35), text(a.getWindow().getDecorView(), R.id.datestart));
        click(a, R.id.gosearch);
        // Both ends are inclusive: the alarms on day 35 and day 28 both come back, newest first.
        settle(loaded(a, 2));
        List<String> rows = rows(a);
        assertTrue(rows.get(0), rows.get(0).endsWith("|" + day(28) + " 20:14:55"));
        assertTrue(rows.get(1), rows.get(1).endsWith("|" + day(35) + " 07:07:07"));
    }

    private static void pickDate(Activity a, int field, int daysBack) {
        click(a, field);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ViewGroup picker = (ViewGroup) dialog.getWindow().getDecorView().findViewById(android.R.id.content);
        // The content's first child holds the DatePicker at 0 and the confirm button at 1.
        picker = (ViewGroup) picker.getChildAt(0);
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DAY_OF_MONTH, -daysBack);
        ((DatePicker) picker.getChildAt(0)).updateDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
        picker.getChildAt(1).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Confirming closes the dialog.
        assertTrue(!dialog.isShowing());
    }

    @Test
    @Config(qualifiers = "w400dp-h2400dp")
    public void handlingAnAlarmShowsInTheListAndOnTheServer() throws Exception {
        // a list left empty by an ended session stays open behind
        user.token = "token-elsewhere";
        open(GalaxyAlarmAllActivity.class, type(-1));
        awaitToast("暂无报警记录!");
        // Signing in again restores a matching token, so the second list loads.
        signIn("13800138000");
        final GalaxyAlarmAllActivity list = open(GalaxyAlarmAllActivity.class, type(-1));
        settle(loaded(list, 10));
        list(list).getChildAt(1).performClick(); // 东门仓库主机:北墙触网 (W0002)
        open(AlarmDealActivity.class, nextStarted(list));
        opened.get(opened.size() - 1).recreate(); // turned, it keeps the alarm
        AlarmDealActivity deal = (AlarmDealActivity) opened.get(opened.size() - 1).get();
        View d = deal.getWindow().getDecorView();
        // The detail screen shows zone, type, contact, phone and location for the alarm clicked.
        assertEquals("北墙触网|入侵报警|王师傅|13800001111|东门仓库北侧", text(d, R.id.alarm_defencename) + "|" + text(d, R.id.alram_type)
                + "|" + text(d, R.id.alarm_defencecontactor) + "|" + text(d, R.id.alarm_defencetel) + "|" + text(d, R.id.alarm_loc));
        click(deal, R.id.alarm_defencetel);
        assertEquals("tel:13800001111", nextStarted(deal).getDataString());
        click(deal, R.id.alarm_share);
        ShadowDialog.getLatestDialog().findViewById(R.id.share_sms).performClick();
        // The SMS body starts with the zone, type and state lines.
        assertTrue(nextStarted(deal).getStringExtra("sms_body").startsWith("北墙触网报警\n类型:入侵报警\n状态:未处理"));
        click(deal, R.id.alarm_share);
        ShadowDialog.getLatestDialog().findViewById(R.id.share_wechat).performClick();
        assertTrue(((SendMessageToWX.Req) WXAPIFactory.getLastRequest()).message.description.startsWith("北墙触网报警"));
        // The memo is trimmed before saving, as the stored value below shows.
        type(deal, R.id.alarm_memo, "  误触  ");
        click(deal, R.id.alarm_error);
        awaitToast("处理成功!");
        assertTrue(deal.isFinishing());
        // The false-alarm button sets istate 2; the done button sets 1.
        assertEquals(2, alarm("W0002").istate);
        assertEquals("误触", alarm("W0002").memo);
        settle(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The list shows the new state without a manual refresh.
                return rows(list).get(1).startsWith("东门仓库主机:北墙触网|入侵报警|误报|");
            }
        });
        list(list).getChildAt(1).performClick(); // reopened, it shows the memo, and handling it again keeps it
        deal = open(AlarmDealActivity.class, nextStarted(list));
        assertEquals("误触", text(deal.getWindow().getDecorView(), R.id.alarm_memo));
        click(deal, R.id.alarm_done);
        await(() -> alarm("W0002").istate == 1);
        // The memo is shown again when the alarm is reopened, and handling it a second time keeps
        // it.
        assertEquals("误触", alarm("W0002").memo);
        // an alarm of an offline device is not opened
        for (int i = 0; i < list(list).getChildCount(); i++) {
            View row = list(list).getChildAt(i);
            // Alarms of this device count as offline, so clicking one shows a toast and opens
            // nothing.
            if (row.findViewById(R.id.alarm_defencename) != null && text(row, R.id.alarm_defencename).startsWith("南区停车场")) {
                row.performClick();
                break;
            }
        }
        awaitToast("设备已离线，不能操作!");
        assertNull(nextStarted(list));
    }

    @Test
    public void aMemoOfMoreThan200CharactersIsRefused() throws Exception {
        GalaxyAlarmAllActivity list = open(GalaxyAlarmAllActivity.class, type(-1));
        settle(loaded(list, 10));
        list(list).getChildAt(2).performClick(); // 办公楼主机:机房 (W0003)
        AlarmDealActivity deal = open(AlarmDealActivity.class, nextStarted(list));
        // A string of 200 copies of one character. 201 is refused and 200 accepted, so the limit
        // is inclusive.
        String memo = new String(new char[200]).replace('\0', '备');
        type(deal, R.id.alarm_memo, memo + "备");
        click(deal, R.id.alarm_done);
        awaitToast("备注不能超过200个字!");
        // The refused memo leaves the alarm unhandled.
        assertEquals(0, alarm("W0003").istate);
        type(deal, R.id.alarm_memo, memo);
        click(deal, R.id.alarm_done);
        awaitToast("处理成功!");
        assertEquals(memo, alarm("W0003").memo);
    }
}
