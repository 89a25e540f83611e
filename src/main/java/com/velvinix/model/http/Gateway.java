/*
 * Describes one gateway on top of the shared HttpModel fields, with plain getters and setters and
 * no logic of its own. The state and product id are boxed Integers, so a value missing from parsed
 * JSON stays null rather than becoming 0, and Gson by default leaves null fields out when writing.
 */
package com.velvinix.model.http;

import com.google.gson.annotations.Expose;

public class Gateway extends HttpModel {
    @Expose
    private String data;
    @Expose
    private String gwmac;
    @Expose
    private String gwname;
    @Expose
    private String gwsn;
    @Expose
    private Integer gwstate;
    @Expose
    private Integer productid;
    /**
     * Kept as a string exactly as received; it is not parsed into a time here.
     */
    @Expose
    private String timestamp;

    public String getData() {
        return data;
    }

    public String getGwmac() {
        return gwmac;
    }

    public String getGwname() {
        return gwname;
    }

    public String getGwsn() {
        return gwsn;
    }

    public Integer getGwstate() {
        return gwstate;
    }

    public Integer getProductid() {
        return productid;
    }

    public String getTimestamp() {
        return timestamp;
    }

    public void setData(String data) {
        this.data = data;
    }

    public void setGwmac(String gwmac) {
        this.gwmac = gwmac;
    }

    public void setGwname(String gwname) {
        this.gwname = gwname;
    }

    public void setGwsn(String gwsn) {
        this.gwsn = gwsn;
    }

    public void setGwstate(Integer gwstate) {
        this.gwstate = gwstate;
    }

    public void setProductid(Integer productid) {
        this.productid = productid;
    }

    public void setTimestamp(String timestamp) {
        this.timestamp = timestamp;
    }



}
