/*
 * Drives the account screens end to end in Robolectric against BackendServer. It covers
 * registering, logging in, recovering a password, drawing and changing the lock pattern, and the
 * Settings actions. It checks toasts, screen changes, stored preferences and the server's user
 * records. loginToLock opens the login screen, submits credentials and follows to the lock screen;
 * loginWithPattern adds the two matching draws a first login needs. Patterns are read from
 * preferences under a key built from the phone number, so tests can see whether one is stored and
 * whether it survives leaving the lock screen.
 */
package com.cyvenia.security;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v7.app.AlertDialog;
import android.widget.ImageView;
import android.widget.TextView;

import com.cyvenia.utils.Utility;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import server.BackendServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The account jobs (register, log in, forgotten password, lock pattern, settings) and their rules. */
public class AccountTest extends AppTestBase {
    /**
     * The path is relative, so the tests must run from the module directory for the picked or
     * photographed picture to be found.
     */
    private static final File PICTURE = new File("src/main/res/drawable/selected.png");
    /** Waits until the screen started last is of that type, and opens it. */
    private <T extends Activity> T follow(Activity from, Class<T> type) throws Exception {
        // A one-slot array keeps the latest intent across lambda calls, because a lambda can only
        // capture effectively final locals.
        Intent[] last = new Intent[1];
        await(() -> {
            Intent latest = nextStarted(from); // the started screens come newest first; drop the older
            if (latest != null) {
                last[0] = latest;
                // Clearing after each read means the next poll sees only screens started later.
                // The last one seen is kept, so a match found on an earlier poll still counts.
                shadowOf(from).clearNextStartedActivities();
            }
            // Compares components, so an intent for another screen keeps the wait going.
            return last[0] != null && new ComponentName(app(), type).equals(last[0].getComponent());
        });
        return open(type, last[0]);
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static void draw(Activity lock, String points) {
        Phone.draw(lock.findViewById(R.id.lock_pwd), points);
        // Idling the main looper runs whatever the draw posted, so the hint or toast it causes is
        // visible to the next assertion.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static BackendServer.User user(String mobile) {
        // get() throws NoSuchElementException when no user has that number, which fails the test.
        return server.users.values().stream().filter(u -> mobile.equals(u.mobileNo)).findFirst().get();
    }

    private static String pattern(String mobile) {
        // An empty value means no pattern is stored for that number; the refusal test relies on
        // this.
        return Utility.getSpData(app(), "LOCK_PWD" + mobile);
    }

    private LockPwdActivity loginToLock(String phone, String pwd) throws Exception {
        LoginActivity login = open(LoginActivity.class, null);
        type(login, R.id.reg_phone, phone);
        type(login, R.id.login_pwd, pwd);
        click(login, R.id.next);
        return follow(login, LockPwdActivity.class);
    }

    /** Logs in and sets the first pattern, as a user does on the first login. */
    private void loginWithPattern(String points) throws Exception {
        LockPwdActivity lock = loginToLock("13800138000", "123456");
        // The first draw sets the pattern and the second confirms it.
        draw(lock, points);
        draw(lock, points);
        awaitToast("设置锁屏密码成功!");
    }

    @Test
    public void registerSendsCodeThenSetsPatternAndOpensHome() throws Exception {
        IntroActivity intro = open(IntroActivity.class, null);
        click(intro, R.id.intro_reg);
        PhoneRegActivity reg = follow(intro, PhoneRegActivity.class);
        type(reg, R.id.reg_phone, "13700137000");
        click(reg, R.id.sendyzm);
        awaitToast("发送验证码成功!");
        // The send button turns into a countdown. The pattern accepts any second from 50 to 59, so
        // slow test timing still passes.
        await(() -> text(reg, R.id.sendyzm).matches("5\\d秒后重发"));
        // Uses the code the server generated for that number, the only one it accepts.
        type(reg, R.id.reg_yzm, server.lastSmsCode("13700137000"));
        type(reg, R.id.pwd_input, "abc123");
        click(reg, R.id.reg_next);
        LockPwdActivity lock = follow(reg, LockPwdActivity.class);
        // Reaching the lock screen finishes the intro screen behind the register screen.
        assertTrue(intro.isFinishing());
        assertEquals("abc123", user("13700137000").password);
        draw(lock, "1-2-3-6");
        assertEquals("请再次绘制解锁图案", text(lock, R.id.lock_hint));
        draw(lock, "1-2-3-6");
        follow(lock, GlaxyActivity.class);
        // A pattern is now stored under the new number.
        assertFalse(pattern("13700137000").isEmpty());
        opened.remove(1).destroy(); // the finished register screen goes; its countdown goes with it
        // Letting more than a second pass and then idling runs any countdown tick that was due, so
        // a tick still aimed at the destroyed screen would show up here.
        Thread.sleep(1100);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void loginChecksInputThenAsksForPattern() throws Exception {
        LoginActivity login = open(LoginActivity.class, null);
        // The checks run in order: missing number, malformed number, missing password, then wrong
        // password. Each later toast appears only once the earlier field is fixed.
        click(login, R.id.next);
        awaitToast("请输入手机号!");
        // The prefix 12 is rejected, matching the number rules tested at the end of this class.
        type(login, R.id.reg_phone, "12800138000");
        click(login, R.id.next);
        awaitToast("请输入正确的手机号!");
        type(login, R.id.reg_phone, "13800138000");
        click(login, R.id.next);
        awaitToast("请输入密码!");
        type(login, R.id.login_pwd, "000000");
        click(login, R.id.next);
        awaitToast("密码错误");
        type(login, R.id.login_pwd, "123456");
        click(login, R.id.next);
        LockPwdActivity lock = follow(login, LockPwdActivity.class);
        // The first-time hint shows because this account has no stored pattern yet.
        assertEquals("绘制解锁图案", text(lock, R.id.lock_hint));
        // The saved token equals the server's, so later requests carry a token the server accepts.
        assertEquals(user("13800138000").token, Utility.getSpData(app(), "token"));
    }

    @Test
    public void forgottenPasswordSetsNewOneAndKeysPatternByPhone() throws Exception {
        LoginActivity login = open(LoginActivity.class, null);
        click(login, R.id.forgetpwd);
        ForgetPwdActivity forget = follow(login, ForgetPwdActivity.class);
        type(forget, R.id.reg_phone, "13900139000");
        type(forget, R.id.reg_yzm, "000000");
        type(forget, R.id.pwd_input, "newpw1");
        click(forget, R.id.reg_next); // a code typed before one is sent here goes with the typed number
        // The guessed code is refused before any code has been sent.
        awaitToast("验证码错误");
        click(forget, R.id.sendyzm);
        awaitToast("发送验证码成功!");
        type(forget, R.id.reg_yzm, server.lastSmsCode("13900139000"));
        click(forget, R.id.reg_next);
        LockPwdActivity lock = follow(forget, LockPwdActivity.class);
        // The new password is stored on the server.
        assertEquals("newpw1", user("13900139000").password);
        draw(lock, "3-5-7");
        draw(lock, "3-5-7");
        // The pattern is stored under the number that recovered the password.
        assertFalse(pattern("13900139000").isEmpty());
    }

    @Test
    public void patternIsCheckedAfterLoginAndChangedFromSettings() throws Exception {
        loginWithPattern("1-2-3-6");
        SettingsActivity settings = open(SettingsActivity.class, null);
        click(settings, R.id.settings_modifylockpwd);
        LockPwdActivity reset = follow(settings, LockPwdActivity.class);
        // Opened from Settings with a pattern stored, the screen first asks for the old one.
        assertEquals("绘制旧解锁图案", text(reset, R.id.lock_hint));
        draw(reset, "1-5-9");
        awaitToast("解锁图案错误！");
        draw(reset, "1-2-3-6");
        assertEquals("绘制新解锁图案", text(reset, R.id.lock_hint));
        draw(reset, "7-8-9");
        draw(reset, "7-8-9");
        awaitToast("设置锁屏密码成功!");
        assertTrue(reset.isFinishing()); // back to Settings, with no second home on it
        assertNull(nextStarted(reset));

        LockPwdActivity check = loginToLock("13800138000", "123456");
        // With a pattern stored, the lock screen checks it instead of asking to set one.
        assertEquals("请输入手势密码", text(check, R.id.lock_hint));
        draw(check, "1-2-3-6");
        // The old pattern is now refused, which shows the change reached storage.
        awaitToast("密码错误！");
        draw(check, "7-8-9");
        awaitToast("解锁成功！");
        follow(check, GlaxyActivity.class);
    }

    @Test
    public void lockScreenButtonsLeadBackToLogin() throws Exception {
        loginWithPattern("1-2-3-6");
        String stored = pattern("13800138000");
        LockPwdActivity check = loginToLock("13800138000", "123456");
        click(check, R.id.use_other_account);
        follow(check, LoginActivity.class);
        // Switching account clears the token but keeps this number's pattern.
        assertEquals("", Utility.getSpData(app(), "token"));
        assertEquals(stored, pattern("13800138000"));

        check = loginToLock("13800138000", "123456");
        click(check, R.id.forget_lock_pwd);
        follow(check, LoginActivity.class);
        assertEquals("", Utility.getSpData(app(), "token"));
        // Forgetting the pattern deletes it, so the next login is back in setup mode.
        assertEquals("绘制解锁图案", text(loginToLock("13800138000", "123456"), R.id.lock_hint));
    }

    @Test
    public void patternTooShortOrNotRepeatedIsRefused() throws Exception {
        LockPwdActivity lock = loginToLock("13800138000", "123456");
        // Two points are too short, while three pass the length check, as shown next.
        draw(lock, "1-2");
        awaitToast("密码长度过短！");
        assertEquals("绘制解锁图案", text(lock, R.id.lock_hint));
        draw(lock, "1-2-3");
        // A second draw that differs sends the screen back to the first-draw step.
        draw(lock, "1-2-4");
        awaitToast("绘制解锁图案不匹配，请重新输入");
        assertEquals("绘制解锁图案", text(lock, R.id.lock_hint));
        // After the refusals nothing is stored.
        assertEquals("", pattern("13800138000"));
    }

    @Test
    public void settingsFromHomeSetsNicknameAndPushMode() throws Exception {
        loginToLock("13800138000", "123456");
        GlaxyActivity home = open(GlaxyActivity.class, null);
        click(home, R.id.user_image);
        SettingsActivity settings = follow(home, SettingsActivity.class);
        click(settings, R.id.user_name);
        SetUserNameActivity name = follow(settings, SetUserNameActivity.class);
        type(name, R.id.user_name, "老王的家");
        click(name, R.id.submit);
        awaitToast("恭喜您设置昵称成功!");
        assertEquals("老王的家", text(settings, R.id.me_name_value));
        assertEquals("老王的家", user("13800138000").nickName);

        // Push mode 2 is set on the server before the push screen loads. The screen shows it
        // through the close flag, and choosing the day option turns it into 1.
        user("13800138000").itype = 2;
        click(settings, R.id.settings_free);
        PushSettingsActivity push = follow(settings, PushSettingsActivity.class);
        // Waits for the screen's fetch to mark the current mode.
        await(() -> ((ImageView) push.findViewById(R.id.push_close_flag)).getDrawable() != null);
        click(push, R.id.push_open_day);
        awaitToast("恭喜您设置成功!");
        assertEquals(1, user("13800138000").itype);
        assertNull(((ImageView) push.findViewById(R.id.push_close_flag)).getDrawable());
        // Only the chosen row shows the selected drawable, and the close flag is cleared.
        assertEquals(R.drawable.selected, shadowOf(((ImageView) push.findViewById(R.id.push_open_day_flag)).getDrawable()).getCreatedFromResId());
    }

    @Test
    public void headImageFromGalleryAndCameraIsUploaded() throws Exception {
        Phone.setUp();
        loginToLock("13800138000", "123456");
        SettingsActivity settings = open(SettingsActivity.class, null);
        // The gallery and camera choices run the same permission, pick and upload flow.
        for (int id : new int[]{R.id.header_gallery, R.id.header_shot}) {
            click(settings, R.id.user_header);
            ShadowDialog.getLatestDialog().findViewById(id).performClick();
            Phone.allow(settings); // the asked permission, once allowed, opens the album or the camera
            Intent asked = shadowOf(settings).getNextStartedActivityForResult().intent;
            assertEquals(id == R.id.header_gallery ? Intent.ACTION_PICK : MediaStore.ACTION_IMAGE_CAPTURE, asked.getAction());
            String before = user("13800138000").headImg;
            ShadowToast.reset(); // this upload's own toast, shown once its reply is handled
            Phone.answer(settings, asked, PICTURE);
            awaitToast("头像上传成功!");
            // Each upload changes the server's head image, and the stored preference follows the
            // server value.
            await(() -> !user("13800138000").headImg.equals(before));
            assertEquals(user("13800138000").headImg, Utility.getSpData(app(), "USER_IMG_URL"));
        }
        // Two uploads leave two files on the server.
        assertEquals(2, server.files.size());
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.CAMERA); // taken back, then refused once
        click(settings, R.id.user_header);
        ShadowDialog.getLatestDialog().findViewById(R.id.header_shot).performClick();
        // Keeps the refused request, so the next attempt can be shown to make a new one.
        Object refused = shadowOf(settings).getLastRequestedPermission();
        shadowOf(settings.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.CAMERA, true);
        click(settings, R.id.user_header);
        ShadowDialog.getLatestDialog().findViewById(R.id.header_shot).performClick();
        assertNotSame(refused, shadowOf(settings).getLastRequestedPermission()); // it is asked for again
    }

    @Test
    public void settingsFeedbackVersionContactAndLogout() throws Exception {
        loginToLock("13800138000", "123456");
        SettingsActivity settings = open(SettingsActivity.class, null);
        click(settings, R.id.settings_feedback);
        FeedBackActivity feedback = follow(settings, FeedBackActivity.class);
        click(feedback, R.id.submit);
        awaitToast("请您输入反馈内容!");
        type(feedback, R.id.feedback_content, "报警推送太多");
        click(feedback, R.id.submit);
        awaitToast("恭喜您反馈成功,感谢您的建议!");
        // The last feedback on the server holds the typed text.
        assertEquals("报警推送太多", server.feedbacks.get(server.feedbacks.size() - 1).contents);

        click(settings, R.id.settings_checkversion);
        awaitToast("当前版本1.5.0,您已经是最新版本!");
        click(settings, R.id.settings_contract);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs what the dialog's positive button posted, so the started intent can be read.
        shadowOf(Looper.getMainLooper()).idle();
        Intent call = nextStarted(settings);
        assertEquals(Intent.ACTION_DIAL, call.getAction());
        // ACTION_DIAL opens the dialer with the number filled in and places no call.
        assertEquals("tel:4000000000", call.getDataString());

        click(settings, R.id.settings_exit);
        // Logging out opens the intro screen, finishes Settings and clears the token.
        assertEquals(IntroActivity.class.getName(), nextStarted(settings).getComponent().getClassName());
        assertTrue(settings.isFinishing());
        assertEquals("", Utility.getSpData(app(), "token"));
    }

    @Test
    public void phoneNumberAndNameLengthRules() throws Exception {
        // Accepted: 11 digits starting 13, 14, 15, 17 or 18. Rejected: empty, prefixes 12 and 16,
        // 10 or 12 digits, and a letter.
        for (String ok : new String[]{"13800138000", "14700000000", "15000000000", "17000000000", "18900000000"}) {
            assertTrue(ok, Utility.checkIsPhoneNumber(ok));
        }
        for (String bad : new String[]{"", "12800138000", "16600000000", "1380013800", "138001380000", "1380013800a"}) {
            assertFalse(bad, Utility.checkIsPhoneNumber(bad));
        }
        loginToLock("13800138000", "123456");
        // Sixteen characters is the longest accepted name; adding one letter is refused.
        String longest = "一二三四五六七八九十一二三四五六";
        SetUserNameActivity name = open(SetUserNameActivity.class, null);
        click(name, R.id.submit);
        awaitToast("请输入昵称!");
        type(name, R.id.user_name, longest + "a");
        click(name, R.id.submit);
        awaitToast("名称最多16个汉字或32个字母");
        // A refused name never reaches the server.
        assertNotEquals(longest + "a", user("13800138000").nickName);
        type(name, R.id.user_name, longest);
        click(name, R.id.submit);
        awaitToast("恭喜您设置昵称成功!");
        assertEquals(longest, user("13800138000").nickName);
    }
}
