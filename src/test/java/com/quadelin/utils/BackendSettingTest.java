/*
 * Checks NetUtils.route against the shiji.backend system property, then a full NetworkUtil GET
 * through a running Backend. When the property is unset, route returns the URL unchanged. When it
 * is set, scheme, host and port are replaced by the property's value, while path and query are
 * kept. The second test waits for the callback with AppStart.runUntil and counts the server's
 * hits.
 */
package com.quadelin.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.quadelin.shiji.AppStart;
import com.quadelin.shiji.web.NetworkUtil;
import com.quadelin.shiji.web.OnNetworkResponse;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import backend.Backend;

/** The backend setting sends the app's requests to this machine's server, with the same path and query. */
@RunWith(RobolectricTestRunner.class)
public class BackendSettingTest {
    private Backend backend;

    @After
    public void stopBackend() {
        if (backend != null) {
            backend.stop();
        }
    }

    @Test
    public void routeKeepsTheUrlUnsetAndRedirectsItWhenSet() {
        System.clearProperty("shiji.backend");
        assertEquals("https://api.example/a/b?x=1", NetUtils.route("https://api.example/a/b?x=1"));
        System.setProperty("shiji.backend", "http://127.0.0.1:9");
        try {
            assertEquals("http://127.0.0.1:9/a/b?x=1", NetUtils.route("https://api.example/a/b?x=1"));
            assertEquals("http://127.0.0.1:9?format=json", NetUtils.route("https://api.ipify.org?format=json"));
        } finally {
            // Cleared in finally so a failed assertion cannot leave the property set for later
            // tests.
            System.clearProperty("shiji.backend");
        }
    }

    @Test
    public void networkUtilRequestsReachTheServerAndComeBackToTheCaller() {
        backend = Backend.start().routeApp();
        String[] result = new String[2];
        String path = "/imapptoc/v1/senser/config/base";
        // the base config has no "status": the code reads it in OnNetworkFail
        NetworkUtil.Companion.getInstance().doHttpGet(NetUtils.getHost() + path, path, null, null, new OnNetworkResponse() {
            public void OnNetworkSuccess(String response) {
                result[0] = "success";
            }

            public void OnNetworkFail(String response) {
                result[0] = "fail";
                result[1] = response;
            }

            public void OnNetworkServerError() {
                result[0] = "error";
            }
        });
        // The callback arrives asynchronously; runUntil polls, up to a limit of 10000, until one
        // of the three callbacks has set result[0].
        AppStart.runUntil(() -> result[0] != null, 10000);
        assertEquals("fail", result[0]);
        assertTrue(result[1], result[1].contains("\"loginVersion\""));
        // Exactly one hit shows that the request reached the server once and was not repeated.
        assertEquals(1, backend.hits(path));
    }
}
