package com.qiyukf.unicorn.api.event.entry;

/**
 * Stand-in for the Qiyu SDK's RequestStaffEntry (not served here): the user asked for a staff
 * member.
 */
public class RequestStaffEntry {
    private final long staffId;
    private final String label;

    public RequestStaffEntry(long staffId, String label) {
        this.staffId = staffId;
        this.label = label;
    }

    public long getStaffId() {
        return staffId;
    }

    public String getLabel() {
        return label;
    }
}
