/*
 * Checks AppInfo.parse on the version-check reply. Fields under "data" are read as strings. A
 * reply without "data", or text that is not JSON, still yields an AppInfo whose fields are null.
 */
package com.quadelin.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The version check reads the server's reply through AppInfo.parse. */
@RunWith(RobolectricTestRunner.class)
public class AppInfoTest {
    @Test
    public void parseReadsDataAndLeavesGuardedFieldsNull() {
        AppInfo info = AppInfo.parse("{\"status\":1,\"data\":{\"androidVersion\":\"200014\","
                + "\"androidForceUpdateApp\":\"1\",\"secStartedAt\":\"10\"}}");
        assertEquals("200014", info.androidVersion);
        assertEquals("1", info.androidForceUpdateApp);
        assertEquals("10", info.secStartedAt);
        // Absent from the reply, yet expected as an empty string, unlike the two null fields
        // below.
        assertEquals("", info.h5DownloadUrl);
        assertNull(info.secStoppedAt);
        assertNull(info.androidUpdateSwitch);
    }

    @Test
    public void parseOfAReplyWithoutDataGivesAnEmptyInfo() {
        AppInfo info = AppInfo.parse("{\"status\":0}");
        assertNull(info.androidVersion);
        // Reading a field straight off the result shows that parse returns an object here rather
        // than throwing or returning null.
        assertNull(AppInfo.parse("not json").h5Version);
    }
}
