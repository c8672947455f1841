/*
 * Drives the device list screen end to end against the in-process BackendServer. Each test signs
 * in or creates a user, opens a screen, waits for rows to fill from the server's replies, acts
 * through taps and drags, then checks both the widgets and the server's own records of zones,
 * bindings, alarms and devices. Rows are found by nameOf rather than fixed labels, so a renamed
 * device is still matched.
 */
package com.cyvenia.security;

import android.app.Activity;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;

import server.BackendServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class DeviceListTest extends ScreenTestBase {

    @Test
    public void armAllFromTheListArmsTheDeviceZones() throws Exception {
        signIn("13800138000");
        final GlaxyActivity home = open(GlaxyActivity.class, null);
        await(() -> text(home, "中心设备总数（台）\n3") != null); // its reply resets the grid: a tap before it can be lost
        // The grid entry starts the list screen, and follow hands back the activity it started.
        tap(text(home, "设备管理"));
        final Activity list = follow(home);
        await(() -> text(list, nameOf("MK1002")) != null);
        // Tapping a row's name opens its control panel, which holds the 一键布防 and other action
        // buttons.
        tap(text(list, nameOf("MK1002")));
        tap(text(list, "一键布防"));
        // Arming asks for the device password first; the success dialog only comes after this
        // answer.
        answer(alert(), "666666");
        await(() -> alert() != null);
        assertTrue(((TextView) alert().findViewById(android.R.id.message)).getText().toString().startsWith("恭喜您布防成功!"));
        // The check reads the server's zone record, so a dialog shown without the server changing
        // would still fail.
        assertEquals("4", server.zones.get("MK1002-01").zoneState);
        assertEquals("3", server.zones.get("MK1002-03").zoneState); // its zone that is offline
    }

    @Test
    public void swipedRowsOpenEditAndUnbind() throws Exception {
        final BackendServer.User u = newUser("13700137001", "MK2001", "MK1003");
        final Activity list = open(GalaxyDeviceActivity.class, null);
        await(() -> text(list, nameOf("MK1003")) != null);
        tap(text(list, "编辑")); // still off screen
        // No activity was started, which proves the hidden edit button ignored the tap.
        assertNull(nextStarted(list));
        // Swiping the MK2001 row sideways exposes its edit and unbind buttons; only that row's
        // buttons become reachable.
        drag(text(list, nameOf("MK2001")), 150, 0, -50, 0);
        tap(text(list, "编辑"));
        Activity edit = follow(list);
        type(edit, R.id.user_name, "城西新仓");
        click(edit, R.id.submit);
        await(() -> text(list, "城西新仓") != null);
        // nameOf reads the server's current name, so this confirms the edit reached the server and
        // not just the row.
        assertEquals("城西新仓", nameOf("MK2001"));
        drag(text(list, "城西新仓"), 150, 0, -50, 0);
        tap(text(list, "解绑"));
        awaitToast("删除设备成功!");
        // The unbound row must vanish while the other binding, MK1003, stays listed.
        await(() -> text(list, "城西新仓") == null && text(list, nameOf("MK1003")) != null);
        // The user started with two bindings, so exactly one must remain.
        assertEquals(1, u.bindings.size());
    }

    @Test
    public void collectVerifyClearAlarmsAndTestActivation() throws Exception {
        final BackendServer.User u = signIn("13800138000");
        final Activity list = open(GalaxyDeviceActivity.class, null);
        await(() -> text(list, nameOf("MK1002")) != null);
        View row = row(list, "MK1002");
        // Collecting sets a collectId on the binding; index 1 is this user's MK1002 binding.
        tap(row.findViewById(R.id.collection));
        awaitToast("成功添加到收藏!");
        assertNotNull(u.bindings.get(1).collectId);
        // The row is looked up again rather than reusing the earlier view.
        tap(row(list, "MK1002").findViewById(R.id.collection));
        awaitToast("取消收藏成功!");
        assertNull(u.bindings.get(1).collectId);
        tap(text(list, nameOf("MK1002")));
        // Zone 01 is preset to "3" so that a password check that wrongly armed it would show up as
        // "4" below.
        server.zones.get("MK1002-01").zoneState = "3";
        tap(text(list, "密码验证"));
        answer(alert(), "666666");
        awaitToast("您的密码正确!");
        assertEquals("3", server.zones.get("MK1002-01").zoneState); // checked, not armed
        tap(text(list, "消警"));
        awaitToast("恭喜您消警成功");
        for (BackendServer.Alarm a : server.alarms) {
            // Every alarm of MK1002 must now have a non-zero istate; alarms of other devices are
            // left unconstrained.
            assertTrue(a.id, !a.deviceNo.equals("MK1002") || a.istate != 0);
        }
        tap(text(list, "测试激活"));
        // Test activation creates a TEST001 device on the server, whose first zone must be
        // zone001.
        await(() -> server.devices.containsKey("TEST001"));
        assertEquals("zone001", server.devices.get("TEST001").zones.get(0).zoneNo);
    }

    @Test
    public void offlineRowsRefuseTheirActionsAndNoDeviceShowsTheEmptyPageAndAddDevice() throws Exception {
        signIn("13800138000");
        final Activity list = open(GalaxyDeviceActivity.class, null);
        await(() -> text(list, nameOf("MK1003")) != null);
        TextView state = (TextView) row(list, "MK1003").findViewById(R.id.device_state);
        // An offline device shows 离线 in the device_off colour.
        assertEquals("离线", state.getText().toString());
        assertEquals(ContextCompat.getColor(list, R.color.device_off), state.getCurrentTextColor());
        tap(text(list, nameOf("MK1003")));
        tap(text(list, "一键布防"));
        // Actions on an offline device are refused with a toast instead of the password prompt.
        awaitToast("该设备已离线，不能操作!");
        tap(text(list, "防区列表"));
        assertNull(alert());
        // The zone list button neither raises a dialog nor starts a screen for an offline device.
        assertNull(nextStarted(list));

        // A user with no bindings, to see the empty states.
        newUser("13700137002");
        final GlaxyActivity home = open(GlaxyActivity.class, null);
        await(() -> text(home, "添加设备") != null); // in place of 设备管理
        tap(text(home, "添加设备"));
        // The home's add entry starts AddDeviceActivity directly.
        assertEquals(AddDeviceActivity.class.getName(), nextStarted(home).getComponent().getClassName());
        final Activity empty = open(GalaxyDeviceActivity.class, null);
        await(() -> empty.findViewById(R.id.nonpage).getVisibility() == View.VISIBLE);
        // With no devices the list is replaced by the nonpage view.
        assertEquals(View.GONE, empty.findViewById(R.id.device_list).getVisibility());
    }

    @Test
    public void aRowWhosePasswordChangedAsksForItWhenTapped() throws Exception {
        final BackendServer.User u = signIn("13900139000");
        final Activity list = open(GalaxyDeviceActivity.class, null);
        await(() -> text(list, nameOf("MK2001")) != null);
        tap(text(list, nameOf("MK2001")));
        // The prompt opens on the first tap and names the device it wants the password for.
        assertEquals("请验证" + nameOf("MK2001") + "的密码", ((TextView) alert().findViewById(R.id.pwdhint)).getText().toString());
        answer(alert(), "1");
        // A wrong password leaves the flag set, so the next tap prompts again.
        awaitToast("设备密码错误");
        tap(text(list, nameOf("MK2001")));
        answer(alert(), "000000");
        awaitToast("验证密码成功!");
        // The server clears checkPwdFlag to 0 once the right password is given.
        assertEquals(0, u.bindings.get(0).checkPwdFlag);
        // The tap sits inside the condition, so it is repeated on each check until the panel with
        // 一键布防 appears.
        await(() -> {
            tap(text(list, nameOf("MK2001")));
            return text(list, "一键布防") != null;
        });
    }

    @Test
    public void pullingTheListDownShowsNewBindingsAndEachPanelStaysWithItsDevice() throws Exception {
        BackendServer.User u = newUser("13700137003", "MK1001");
        opened.add(Robolectric.buildActivity(GalaxyDeviceActivity.class).setup().recreate()); // turned, it keeps one list
        final GalaxyDeviceActivity list = (GalaxyDeviceActivity) opened.get(opened.size() - 1).get();
        // A single fragment after recreate means the list fragment is not added a second time.
        assertEquals(1, list.getSupportFragmentManager().getFragments().size());
        await(() -> text(list, nameOf("MK1001")) != null);
        tap(text(list, nameOf("MK1001"))); // its panel opens
        bind(u, "MK1002");
        u.bindings.remove(0); // unbound elsewhere: MK1002 takes the first row
        // Pulling the list down refreshes it from the server.
        drag(list.findViewById(R.id.device_list), 0, -150, 0, 150);
        await(() -> text(list, nameOf("MK1002")) != null && text(list, nameOf("MK1001")) == null);
        // The panel opened on MK1001 must not carry over to MK1002 now that it holds the same
        // first row.
        assertEquals(View.GONE, row(list, "MK1002").findViewById(R.id.devie_control).getVisibility());
    }
}
