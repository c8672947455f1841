/*
 * Tests the home screen against BackendServer: its device and zone counts, the grid actions, the
 * prompt for devices whose password changed, the update offer and the looping banner pager. Banner
 * behaviour turns on server.settings.bannerVersion. The seed sets it to 2 so server banners
 * replace the stored ones. Tests lower it to 1 so nothing on the server is newer, or raise it to 3
 * with an empty list. seedSettings runs before every test and restores these settings, because
 * tests change them.
 */
package com.cyvenia.security;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import com.cyvenia.db.BannerControl;
import com.cyvenia.utils.Utility;
import com.cyvenia.viewPager.LoopViewPager;

import org.junit.Before;
import org.junit.Test;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import server.BackendServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class HomeTest extends ScreenTestBase {
    /**
     * URL of the first banner the server sends at version 2.
     */
    private static final String NEWS_1 = "http://wap.vendor.example/news/1";
    /**
     * Static because JUnit makes a new instance per test; it keeps the server's original banner
     * list as first seen.
     */
    private static List<Map<String, String>> seedBanners;

    @Before
    public void seedSettings() {
        // The first run captures the list and later runs restore it, so a test that emptied the
        // banners does not affect the next one.
        seedBanners = seedBanners == null ? server.settings.banners : seedBanners;
        server.settings.banners = seedBanners;
        server.settings.bannerVersion = 2;
        // The one test that expects an update dialog raises this to 1.6.0.
        server.settings.latestVersion = "1.5.0";
    }

    @Test
    public void homeShowsCountsHeadImageAndActsFromItsGrid() throws Exception {
        BackendServer.User u = signIn("13800138000");
        u.headImg = "http://api.example:8088/upload/head/me.jpg";
        final GlaxyActivity home = open(GlaxyActivity.class, null);
        await(() -> text(home, "中心设备总数（台）\n3") != null);
        assertEquals("防区总数（个）\n9", ((TextView) home.findViewById(R.id.device_zonecount)).getText().toString());
        // The head image URL from the server is saved in shared preferences under USER_IMG_URL.
        assertEquals(u.headImg, Utility.getSpData(app(), "USER_IMG_URL"));
        tap(text(home, "一键消警"));
        awaitToast("恭喜您消警成功!");
        for (BackendServer.Alarm a : server.alarms) {
            // After one-key clearing, every alarm is handled except those of MK2001, which may
            // stay unhandled.
            assertTrue(a.id, a.deviceNo.equals("MK2001") || a.istate != 0);
        }
        tap(text(home, "联系我们"));
        answer(alert());
        Intent dial = nextStarted(home);
        // Confirming the contact dialog starts a dial intent with the service number.
        assertEquals(Intent.ACTION_DIAL + " tel:4000000000", dial.getAction() + " " + dial.getDataString());
    }

    @Test
    public void devicesWhosePasswordChangedAskForIt() throws Exception {
        BackendServer.User u = signIn("13900139000");
        open(GlaxyActivity.class, null);
        // For such a device the prompt opens on its own when the home opens, without a tap.
        await(() -> alert() != null);
        assertEquals("请验证城西分仓的密码", ((TextView) alert().findViewById(R.id.pwdhint)).getText().toString());
        answer(alert(), "000000");
        awaitToast("验证密码成功!");
        assertEquals(0, u.bindings.get(0).checkPwdFlag);
    }

    @Test
    public void newerServerBannersReplaceTheShownAndStoredOnesAndOpenTheirPage() throws Exception {
        signIn("13800138000");
        GlaxyActivity home = open(GlaxyActivity.class, null);
        // The stored banners change to the server's list, so the first stored URL becomes NEWS_1.
        await(() -> NEWS_1.equals(BannerControl.getInstance(app()).getBannerData().get(0).getBannerUrl()));
        tap(home.findViewById(R.id.home_pager));
        WebActivity web = (WebActivity) follow(home);
        // Tapping the pager opens WebActivity, which loads the banner's URL into its WebView.
        assertEquals(NEWS_1, shadowOf((WebView) web.findViewById(R.id.webview)).getLastLoadedUrl());

        server.settings.bannerVersion = 1; // stored banners are shown while the server has none newer
        home = open(GlaxyActivity.class, null);
        tap(home.findViewById(R.id.home_pager));
        assertEquals(NEWS_1, nextStarted(home).getStringExtra("url"));

        server.settings.bannerVersion = 3; // a newer but empty list empties the pager, keeps the store
        server.settings.banners = new ArrayList<>();
        final GlaxyActivity last = open(GlaxyActivity.class, null);
        // The pager's adapter empties, while the check below shows the stored list is untouched.
        await(() -> ((LoopViewPager) last.findViewById(R.id.home_pager)).getAdapter().getCount() == 0);
        assertEquals(View.GONE, last.findViewById(R.id.ll_banner_dots).getVisibility());
        assertEquals(NEWS_1, BannerControl.getInstance(app()).getBannerData().get(0).getBannerUrl());
    }

    @Test
    public void bundledBannersStayWhileTheServerHasNoNewerOnesAndANewAppIsOffered() throws Exception {
        signIn("13800138000");
        // Version 1 means nothing newer on the server, so the banners bundled with the app are
        // shown.
        server.settings.bannerVersion = 1;
        server.settings.latestVersion = "1.6.0";
        GlaxyActivity home = open(GlaxyActivity.class, null);
        await(() -> alert() != null);
        // The update dialog shows the server's change notes, one per line.
        assertEquals("新增防区搜索\n优化报警列表\n修复已知问题",
                ((TextView) alert().findViewById(android.R.id.message)).getText().toString());
        answer(alert());
        // Confirming the update opens the server's updateUrl.
        assertEquals(server.settings.updateUrl, nextStarted(home).getDataString());
        tap(home.findViewById(R.id.home_pager));
        assertEquals("http://wap.vendor.example/NewsShow_58.html", nextStarted(home).getStringExtra("url"));
    }

    @Test
    public void pagerLoopsBothWaysWithItsDots() throws Exception {
        signIn("13800138000");
        server.settings.bannerVersion = 1;
        GlaxyActivity home = open(GlaxyActivity.class, null);
        LoopViewPager pager = (LoopViewPager) home.findViewById(R.id.home_pager);
        assertEquals(0, selectedDot(home));
        drag(pager, 100, 0, -100, 0);
        assertEquals(1, selectedDot(home));
        drag(pager, 100, 0, -100, 0);
        assertEquals(0, selectedDot(home));
        drag(pager, -100, 0, 100, 0);
        assertEquals(1, selectedDot(home));
        tap(pager);
        // The tap on page 1 opens the second bundled banner's URL.
        assertEquals("http://wap.vendor.example/zproducts_t30.html", nextStarted(home).getStringExtra("url"));
        // These cases all match position minus one wrapped into 0..count-1: (0-1) mod 2 = 1, (3-1)
        // mod 2 = 0, (-1-1) mod 5 = 3, and a count of 0 gives 0.
        assertEquals(1, LoopViewPager.toRealPosition(0, 2));
        assertEquals(0, LoopViewPager.toRealPosition(3, 2));
        assertEquals(3, LoopViewPager.toRealPosition(-1, 5));
        assertEquals(0, LoopViewPager.toRealPosition(1, 0));
    }

    /**
     * Returns the index of the one dot drawn from guide_pot_sel, or -1 if none is. The inner
     * assertion fails the test if a second dot is also selected.
     */
    private static int selectedDot(GlaxyActivity home) {
        ViewGroup dots = (ViewGroup) home.findViewById(R.id.ll_banner_dots);
        int selected = -1;
        for (int i = 0; i < dots.getChildCount(); i++) {
            if (shadowOf(((ImageView) dots.getChildAt(i)).getDrawable()).getCreatedFromResId() == R.drawable.guide_pot_sel) {
                assertEquals(-1, selected);
                selected = i;
            }
        }
        return selected;
    }
}
