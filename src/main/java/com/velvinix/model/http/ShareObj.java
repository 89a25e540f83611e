/*
 * Names a device by MAC and name plus the user it is shared with, adding these to the shared
 * HttpModel fields; values are stored exactly as set.
 */
package com.velvinix.model.http;

import com.google.gson.annotations.Expose;

public class ShareObj  extends HttpModel {
    @Expose
    private String devmac;

    @Expose
    private String devname;

    @Expose
    private String sharedusername;

    public String getDevmac() {
        return devmac;
    }

    /**
     * Unlike WiFiDev, no case change is applied to the MAC.
     */
    public void setDevmac(String devmac) {
        this.devmac = devmac;
    }

    public String getDevname() {
        return devname;
    }

    public void setDevname(String devname) {
        this.devname = devname;
    }

    public String getSharedusername() {
        return sharedusername;
    }

    public void setSharedusername(String sharedusername) {
        this.sharedusername = sharedusername;
    }
}
