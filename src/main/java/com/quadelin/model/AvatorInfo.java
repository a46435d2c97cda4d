package com.quadelin.model;

/**
 * Reply of the image-search upload, read with Gson: status 1 means success and data is the
 * search key handed on to the result page.
 */
public class AvatorInfo {

    private int status;
    private String data;

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }
}
