/*
 * Tests adding and editing devices on screen. A device number is scanned or typed, a role is
 * chosen and the device password entered, and the device is bound on BackendServer. The tests also
 * cover the checks each submit makes before anything is sent. ScreenTestBase helpers find views by
 * their visible text, tap them and follow the next started screen. The server's user bindings are
 * read directly to confirm what was stored.
 */
package com.cyvenia.security;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.zxing.activity.MipcaActivityCapture;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import server.BackendServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowToast.showedToast;

public class AddDeviceTest extends ScreenTestBase {

    @Test
    public void aScannedDeviceIsBoundInItsRoleAndListed() throws Exception {
        // The user starts with MK1001 bound, so the list must show it before anything is added.
        final BackendServer.User u = newUser("13700137010", "MK1001");
        final Activity list = open(GalaxyDeviceActivity.class, null);
        await(() -> text(list, nameOf("MK1001")) != null);
        tap(text(list, "添加"));
        Activity add = follow(list);
        // The camera permission is granted before tapping scan, so the scanner is started for a
        // result instead of asking.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA); // the user allowed the camera
        tap(text(add, "扫码"));
        ShadowActivity.IntentForResult scan = shadowOf(add).getNextStartedActivityForResult();
        // The scanner is opened with the add screen's own intent, so its result can be sent back
        // to that request.
        Activity scanner = open(MipcaActivityCapture.class, scan.intent);
        // The content view's first child is the form, and the form's first child is the field.
        // Setting the number there stands in for reading a code from the camera.
        ViewGroup form = (ViewGroup) ((ViewGroup) scanner.findViewById(android.R.id.content)).getChildAt(0);
        ((TextView) form.getChildAt(0)).setText("MK1002");
        tap(text(scanner, "确定"));
        // Results do not pass between the two screens here on their own, so the scanner's code and
        // data are handed to the add screen's result handling.
        shadowOf(add).receiveResult(scan.intent, shadowOf(scanner).getResultCode(), shadowOf(scanner).getResultIntent());
        assertEquals("MK1002", ((TextView) add.findViewById(R.id.add_id)).getText().toString());
        tap(add.findViewById(R.id.userrole));
        tap(text(alert().getWindow().getDecorView(), "操作员"));
        type(add, R.id.device_userpwd, "666666");
        tap(add.findViewById(R.id.submit));
        awaitToast("设备添加成功");
        assertTrue(add.isFinishing());
        // Index 1 is the new binding, after the one the user started with. The operator role is
        // stored as userType 1.
        assertEquals("MK1002 1", u.bindings.get(1).deviceNo + " " + u.bindings.get(1).userType);
        await(() -> text(list, nameOf("MK1002")) != null);
    }

    @Test
    public void submitChecksIdRoleAndPasswordInTurnAndScanningNeedsTheCamera() throws Exception {
        BackendServer.User u = newUser("13700137011");
        AddDeviceActivity add = open(AddDeviceActivity.class, null);
        tap(text(add, "扫码"));
        // Without the camera permission, scanning shows a toast and requests CAMERA.
        assertTrue(showedToast("未获取到拍照权限!"));
        assertEquals(Manifest.permission.CAMERA, shadowOf(add).getLastRequestedPermission().requestedPermissions[0]);
        Object refused = shadowOf(add).getLastRequestedPermission(); // refused once, it is asked for again
        shadowOf(add.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.CAMERA, true);
        tap(text(add, "扫码"));
        assertNotSame(refused, shadowOf(add).getLastRequestedPermission());
        // Submit checks device number, role and password in that order, and shows one toast per
        // missing field.
        tap(add.findViewById(R.id.submit));
        assertTrue(showedToast("请输入设备编号"));
        type(add, R.id.add_id, "MK1002");
        tap(add.findViewById(R.id.submit));
        assertTrue(showedToast("请选择用户角色!"));
        tap(add.findViewById(R.id.userrole));
        tap(text(alert().getWindow().getDecorView(), "管理员"));
        assertEquals("管理员", ((TextView) add.findViewById(R.id.userrole)).getText().toString());
        tap(add.findViewById(R.id.submit));
        assertTrue(showedToast("请输入设备密码"));
        type(add, R.id.device_userpwd, "1");
        tap(add.findViewById(R.id.submit));
        // A wrong password is refused by the server; the screen stays open and no binding is made.
        awaitToast("设备密码错误");
        assertFalse(add.isFinishing());
        assertTrue(u.bindings.isEmpty());
    }

    @Test
    public void editingRefusesEmptyAndOverlongNames() throws Exception {
        signIn("13800138000");
        // The edit screen receives the device number and current name through extras.
        String name = nameOf("MK1003");
        Activity edit = open(EditDeviceActivity.class, new Intent(app(), EditDeviceActivity.class)
                .putExtra(EditDeviceActivity.PARAM_DEVICE_NO, "MK1003").putExtra(EditDeviceActivity.PARAM_DEVICE_NAME, name));
        assertEquals(name, ((TextView) edit.findViewById(R.id.user_name)).getText().toString());
        // A single space counts as empty, so the name is trimmed before the check.
        type(edit, R.id.user_name, " ");
        tap(edit.findViewById(R.id.submit));
        assertTrue(showedToast("设备名称不能为空!"));
        // Seventeen characters is over the limit. The same message appears as a toast and as the
        // field's error.
        type(edit, R.id.user_name, "南区停车场南区停车场南区停车场南区");
        tap(edit.findViewById(R.id.submit));
        assertTrue(showedToast(app().getString(R.string.name_limit)));
        assertEquals(app().getString(R.string.name_limit), ((TextView) edit.findViewById(R.id.user_name)).getError().toString());
        assertFalse(edit.isFinishing());
        // The server's name is unchanged after both refusals.
        assertEquals(name, nameOf("MK1003"));
    }
}
