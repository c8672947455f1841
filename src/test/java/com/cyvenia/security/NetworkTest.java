package com.cyvenia.security;

import com.cyvenia.data.ResponseData;
import com.cyvenia.nets.CyHttpInterface;
import com.cyvenia.utils.OkhttpUtils;
import com.cyvenia.utils.Utility;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class NetworkTest extends AppTestBase {
    private final List<ResponseData> results = new ArrayList<>();

    private void post(String url) throws Exception {
        OkhttpUtils.postRequest(null, url, null, new CyHttpInterface() {
            @Override
            public void postResult(ResponseData result) {
                assertTrue(android.os.Looper.myLooper() == android.os.Looper.getMainLooper());
                results.add(result);
            }
        });
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !results.isEmpty();
            }
        });
    }

    @Test
    public void loginStoresTheUserAndLaterRequestsCarryIt() throws Exception {
        ActivityController<LoginActivity> controller = Robolectric.buildActivity(LoginActivity.class).setup();
        LoginActivity login = controller.get();
        type(login, R.id.reg_phone, "13800138000");
        type(login, R.id.login_pwd, "123456");
        click(login, R.id.next);
        awaitToast("恭喜您登录成功!");
        String userId = Utility.getSpData(app(), "userId");
        assertEquals(server.users.get(userId).token, Utility.getSpData(app(), "token"));

        post("http://api.example:8088/queryPushConfig.do");
        assertEquals(10000, results.get(0).getCode());
        controller.destroy();
    }

    @Test
    public void wrongPasswordShowsTheServersDesc() throws Exception {
        LoginActivity login = Robolectric.setupActivity(LoginActivity.class);
        type(login, R.id.reg_phone, "13800138000");
        type(login, R.id.login_pwd, "wrong");
        click(login, R.id.next);
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return org.robolectric.shadows.ShadowToast.getLatestToast() != null;
            }
        });
        String desc = org.robolectric.shadows.ShadowToast.getTextOfLatestToast();
        assertTrue(desc, desc.contains("密码"));
        assertEquals("", Utility.getSpData(app(), "token"));
    }

    @Test
    public void failuresReachTheCallbackAsAnErrorCode() throws Exception {
        post("http://api.example:8088/no/such/path.do");
        ResponseData notFound = results.get(0);
        assertTrue(notFound.getCode() != 10000 && notFound.getCode() != 0 && notFound.getCode() != 1);
        assertNull(notFound.getContent());

        results.clear();
        post("http://api.example:8088/queryPushConfig.do");
        assertEquals(10002, results.get(0).getCode());
    }
}
