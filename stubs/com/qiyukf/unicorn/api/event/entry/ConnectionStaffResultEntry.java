package com.qiyukf.unicorn.api.event.entry;

/**
 * Stand-in for the Qiyu SDK's ConnectionStaffResultEntry (not served here): the outcome of
 * connecting the user to a staff member (code 200 = connected).
 */
public class ConnectionStaffResultEntry {
    private final int code;
    private final long sessionId;
    private final String staffName;
    private final String staffRealId;

    public ConnectionStaffResultEntry(int code, long sessionId, String staffName, String staffRealId) {
        this.code = code;
        this.sessionId = sessionId;
        this.staffName = staffName;
        this.staffRealId = staffRealId;
    }

    public int getCode() {
        return code;
    }

    public long getSessionId() {
        return sessionId;
    }

    public String getStaffName() {
        return staffName;
    }

    public String getStaffRealId() {
        return staffRealId;
    }
}
