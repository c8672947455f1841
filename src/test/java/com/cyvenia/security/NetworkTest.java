/*
 * Checks OkhttpUtils.postRequest against BackendServer. Results must arrive on the main looper
 * through the CyHttpInterface callback. Requests must carry the token that login stored. An
 * unknown path must still reach the callback, with an error code and no content. post waits until
 * a result is collected, so each test reads results.get(0) right after it.
 */
package com.cyvenia.security;

import com.cyvenia.data.ResponseData;
import com.cyvenia.nets.CyHttpInterface;
import com.cyvenia.utils.OkhttpUtils;
import com.cyvenia.utils.Utility;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class NetworkTest extends AppTestBase {
    /**
     * Filled by the callback; cleared before a second post within one test.
     */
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
    public void requestsCarryTheUserThatLoginStored() throws Exception {
        post("http://api.example:8088/queryPushConfig.do");
        // Without a stored user the server answers 10002; after login the same request gets 10000.
        assertEquals(10002, results.get(0).getCode());

        String userId = login("13800138000", "123456");
        assertEquals(server.users.get(userId).token, Utility.getSpData(app(), "token"));
        results.clear();
        post("http://api.example:8088/queryPushConfig.do");
        assertEquals(10000, results.get(0).getCode());
    }

    @Test
    public void failuresReachTheCallbackAsAnErrorCode() throws Exception {
        post("http://api.example:8088/no/such/path.do");
        ResponseData notFound = results.get(0);
        // An error code must differ from 10000, 0 and 1.
        assertTrue(notFound.getCode() != 10000 && notFound.getCode() != 0 && notFound.getCode() != 1);
        assertNull(notFound.getContent());
    }
}
