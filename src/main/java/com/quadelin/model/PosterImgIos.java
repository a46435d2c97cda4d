/*
 * Maps three JSON keys that contain hyphens, which Java names cannot hold, onto fields through
 * Gson's SerializedName; per the comment below, each field holds one link string for a device
 * size.
 */
package com.quadelin.model;

import com.google.gson.annotations.SerializedName;

public class PosterImgIos {

    /**
     * IP-8 : iphone8使用链接
     * IP-8P : Iphone 8plus使用链接
     * IP-X : IphoneX使用链接
     */

    @SerializedName("IP-8")
    public String IP8;
    /**
     * Gson reads and writes this field under the key "IP-8P", not its Java name.
     */
    @SerializedName("IP-8P")
    public String IP8P;
    @SerializedName("IP-X")
    public String IPX;

    public String getIP8() {
        return IP8;
    }

    public String getIP8P() {
        return IP8P;
    }

    public String getIPX() {
        return IPX;
    }

    public void setIP8(String IP8) {
        this.IP8 = IP8;
    }

    public void setIP8P(String IP8P) {
        this.IP8P = IP8P;
    }

    public void setIPX(String IPX) {
        this.IPX = IPX;
    }
}
