/*
 * Runs NetUtils post, request and downLoad against a Backend that is started and routed in before
 * each test and stopped after. Outcome adapts NetUtils.Callback to a CompletableFuture: the first
 * callback becomes a prefixed string the test blocks on, and the progress values downLoad reports
 * are kept. Tests then compare the reply with what Backend recorded as received, or compare the
 * downloaded file byte by byte with what the server serves.
 */
package com.quadelin.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.google.gson.JsonObject;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import backend.Backend;

/** NetUtils' native HTTP (CordovaHttpPost, CordovaHttpGet, CordovaHttpDownload) against the backend replacement. */
@RunWith(RobolectricTestRunner.class)
public class NetUtilsTest {
    private Backend backend;

    @Before
    public void startBackend() {
        backend = Backend.start().routeApp();
    }

    @After
    public void stopBackend() {
        backend.stop();
    }

    /** The request's outcome: "ok:<data>", "error:<code>" or "net:<code>". */
    static final class Outcome extends CompletableFuture<String> implements NetUtils.Callback {
        /**
         * Collects every value passed to downLoad's progress callback; only the last one is
         * checked, for 100.
         */
        final List<Integer> progress = Collections.synchronizedList(new ArrayList<>());

        public void onScucess(String data) {
            // complete sets only the first result, so any later callback on the same Outcome is
            // ignored.
            complete("ok:" + data);
        }

        public void onError(int errCode, String msg) {
            complete("error:" + errCode);
        }

        public void onNetError(int netCode, String msg) {
            complete("net:" + netCode);
        }

        String await() throws Exception {
            // Waits at most 20 seconds, so a callback that never comes fails with a
            // TimeoutException instead of hanging the run.
            return get(20, TimeUnit.SECONDS);
        }

        JSONObject okJson() throws Exception {
            String outcome = await();
            // The prefix is compared first, so an error or net outcome fails with the full outcome
            // string shown rather than as a JSON parse error.
            assertEquals("ok:", outcome.substring(0, 3));
            return new JSONObject(outcome.substring(3));
        }
    }

    @Test
    public void postSendsTheFormAndHandsOnTheReply() throws Exception {
        Outcome outcome = new Outcome();
        // backend.login supplies a token for that phone number, passed in the third map beside the
        // form fields.
        NetUtils.getInstance().post(NetUtils.getHost() + "/imapptoc/user/pv/save",
                Map.of("linkCode", "L7", "sourceType", "2"), Map.of("token", backend.login("13800000001")), outcome);
        JSONObject reply = outcome.okJson();
        assertEquals(1, reply.getInt("status"));
        assertEquals("L7", reply.getJSONObject("data").getString("linkCode"));
        // Backend records each request as JSON with its method, body and query, so the form field
        // can be checked as the server saw it.
        JsonObject sent = backend.received("/imapptoc/user/pv/save").get(0);
        assertEquals("POST", sent.get("method").getAsString());
        assertEquals("2", sent.getAsJsonObject("body").get("sourceType").getAsString());
    }

    @Test
    public void requestGetsWithItsQuery() throws Exception {
        Outcome outcome = new Outcome();
        NetUtils.getInstance().request(NetUtils.getHost() + "/imapptoc/grayscale/queryPlatformRnConfig",
                Map.of("platform", "2"), outcome);
        assertEquals(true, outcome.okJson().getJSONObject("data").getBoolean("imtcAndroidRnEnabled"));
        assertEquals("2", backend.received("/imapptoc/grayscale/queryPlatformRnConfig").get(0)
                .getAsJsonObject("query").get("platform").getAsString());
    }

    @Test
    public void downLoadWritesTheFileWithProgress() throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "shareTmp/shiji/S1001.png");
        Outcome outcome = new Outcome();
        NetUtils.getInstance().downLoad(NetUtils.getHost() + "/static/img/S1001.png", file.getAbsolutePath(), null,
                outcome, outcome.progress::add);
        JSONObject reply = outcome.okJson();
        assertEquals(200, reply.getInt("status"));
        assertEquals(file.getAbsolutePath(), reply.getString("file"));
        // Fetches the same path straight from backend.url(), bypassing NetUtils, to get the
        // reference bytes.
        try (InputStream served = new URL(backend.url() + "/static/img/S1001.png").openStream()) {
            assertArrayEquals(served.readAllBytes(), Files.readAllBytes(file.toPath()));
        }
        assertEquals(100, (int) outcome.progress.get(outcome.progress.size() - 1));
    }

    @Test
    public void downLoadFailuresReachTheCallback() throws Exception {
        File dir = RuntimeEnvironment.getApplication().getCacheDir();
        Outcome missing = new Outcome();
        // Each failure maps to a distinct outcome: a missing file gives error 404, a directory as
        // the target gives error -1, a refused connection gives net -1, and an unresolvable host
        // gives net 0.
        NetUtils.getInstance().downLoad(NetUtils.getHost() + "/static/img/none.png", new File(dir, "a.png").getPath(), null, missing, null);
        assertEquals("error:404", missing.await());

        Outcome unwritable = new Outcome();
        NetUtils.getInstance().downLoad(NetUtils.getHost() + "/static/img/S1001.png", dir.getPath(), null, unwritable, null);
        assertEquals("error:-1", unwritable.await());

        // Setting Backend.PROPERTY changes the host the next getHost call builds the URL from.
        System.setProperty(Backend.PROPERTY, "http://127.0.0.1:1"); // nothing listens there
        Outcome refused = new Outcome();
        NetUtils.getInstance().downLoad(NetUtils.getHost() + "/static/img/S1001.png", new File(dir, "b.png").getPath(), null, refused, null);
        assertEquals("net:-1", refused.await());
        System.setProperty(Backend.PROPERTY, "http://unknown.invalid");
        Outcome unknown = new Outcome();
        NetUtils.getInstance().downLoad(NetUtils.getHost() + "/static/img/S1001.png", new File(dir, "b.png").getPath(), null, unknown, null);
        assertEquals("net:0", unknown.await());
        // Points the property back at the running server, since the two overrides above are not
        // otherwise undone.
        backend.routeApp();
    }
}
