/*
 * Exercises the tabbed main screen: the toolbar state per tab, the alarm filter toggle, the
 * collection tab, the "me" tab with nickname editing, and recreation. The nickname reaches the
 * main screen only after the home screen stores it in shared preferences. So the first test opens
 * GlaxyActivity and waits for that before opening MainActivity. bar sums up the toolbar as one
 * string, so each tab check is a single comparison.
 */
package com.cyvenia.security;

import android.app.Activity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import com.cyvenia.utils.Utility;
import com.facebook.drawee.view.SimpleDraweeView;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

import server.BackendServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class MainActivityTest extends ScreenTestBase {

    @Test
    public void tabsSwitchScreensTheAlarmFilterAndShowTheUser() throws Exception {
        BackendServer.User u = newUser("13700137020", "MK1001");
        u.nickName = "小明";
        u.headImg = "http://api.example:8088/upload/head/xm.jpg";
        // A collectId marks the binding as collected, which is what puts it on the collection tab.
        u.bindings.get(0).collectId = "C9";
        open(GlaxyActivity.class, null); // the home stores who the user is
        await(() -> "小明".equals(Utility.getSpData(app(), "USER_NICK_NAME")));
        final MainActivity main = open(MainActivity.class, null);
        // Device tab: add button shown, alarm filter hidden.
        assertEquals("设备 VISIBLE GONE", bar(main));
        tap(main.findViewById(R.id.tab_two));
        assertEquals("报警 GONE VISIBLE", bar(main));
        TextView filter = (TextView) main.findViewById(R.id.alarm_state);
        // The filter flips between 未处理 and 全部 on each tap and starts on 未处理.
        assertEquals("未处理", filter.getText().toString());
        tap(filter);
        assertEquals("全部", filter.getText().toString());
        tap(filter);
        assertEquals("未处理", filter.getText().toString());
        tap(main.findViewById(R.id.tab_three));
        assertEquals("收藏 GONE GONE", bar(main));
        await(() -> text(main, nameOf("MK1001")) != null);
        tap(main.findViewById(R.id.tab_four));
        assertEquals("我 GONE GONE", bar(main));
        assertEquals("小明", ((TextView) main.findViewById(R.id.me_title)).getText().toString());
        // The header image gets a controller from the stored head image URL.
        assertTrue(((SimpleDraweeView) main.findViewById(R.id.user_headerimg)).hasController());
        tap(main.findViewById(R.id.user_name));
        Activity name = follow(main);
        type(name, R.id.user_name, "新昵称A");
        click(name, R.id.submit);
        // The nickname screen's submit updates the me tab's title.
        await(() -> "新昵称A".equals(((TextView) main.findViewById(R.id.me_title)).getText().toString()));
        tap(text(main, "设置"));
        // The settings screen shows the same new nickname.
        assertEquals("新昵称A", ((TextView) follow(main).findViewById(R.id.me_name_value)).getText().toString());
        // The controller that opened main is needed to recreate it.
        ActivityController<?> turned = opened.stream().filter(c -> c.get() == main).findFirst().get();
        turned.recreate(); // turned, it starts again on the device tab alone
        assertEquals("设备 VISIBLE GONE", bar((Activity) turned.get()));
        // One fragment after recreating means the tab fragments are not kept or added twice.
        assertEquals(1, ((MainActivity) turned.get()).getSupportFragmentManager().getFragments().size());
    }

    @Test
    public void collectionListsUncollectsAndOpensZones() throws Exception {
        BackendServer.User u = newUser("13700137021", "MK1001", "MK1002");
        u.bindings.get(0).collectId = "C91";
        u.bindings.get(1).collectId = "C92";
        final MainActivity main = open(MainActivity.class, null);
        tap(main.findViewById(R.id.tab_three));
        await(() -> text(main, nameOf("MK1002")) != null);
        tap(text(main, nameOf("MK1001")));
        // Tapping a collected device starts ChannelListActivity for that device number.
        assertEquals("MK1001", nextStarted(main).getStringExtra(ChannelListActivity.DEVICE_NO));
        drag(text(main, nameOf("MK1002")), 150, 0, -50, 0);
        // The swipe exposes the row's right_delete button, which uncollects it.
        tap(row(main, "MK1002").findViewById(R.id.right_delete));
        awaitToast("取消收藏成功!");
        await(() -> text(main, nameOf("MK1002")) == null);
        // The server's binding loses its collectId, not just the row.
        assertNull(u.bindings.get(1).collectId);
    }

    /** The toolbar's title and whether its add button and alarm filter show. */
    private static String bar(Activity main) {
        // Gives, for example, "报警 GONE VISIBLE" on the alarm tab.
        return ((Toolbar) main.findViewById(R.id.toolbar)).getTitle() + " " + shown(main.findViewById(R.id.add_device))
                + " " + shown(main.findViewById(R.id.alarm_state));
    }

    private static String shown(View view) {
        // Anything not VISIBLE, INVISIBLE included, reads as "GONE".
        return view.getVisibility() == View.VISIBLE ? "VISIBLE" : "GONE";
    }
}
