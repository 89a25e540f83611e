/*
 * Holds the request and response fields shared by the gateway, group, device, share and version
 * models that extend it. Field initialisers run on every construction, before any subclass
 * constructor body: the access key gets a fixed default, the phone MAC is read and stripped of
 * colons, and the company code is hex-encoded from NetConfig, so NetConfig must already be
 * configured. Fields marked @Expose are the ones Gson handles when configured to require the
 * annotation; success and msg lack it and stay local.
 */
package com.velvinix.model.http;

import com.google.gson.annotations.Expose;

import com.core.net.NetConfig;
import com.velvinix.util.AppUtils;
import com.velvinix.util.BitUtil;

public class HttpModel {
    @Expose
    private String accessKey = "ACCESS_KEY_PLACEHOLDER";
    /**
     * Boxed, so it stays null until set rather than defaulting to 0.
     */
    @Expose
    private Integer opertype;
    @Expose
    private String password;
    @Expose
    private String regSn;
    @Expose
    private String appType;
    @Expose
    private String new_password;
    @Expose
    private String old_password;
    @Expose
    private String appVersion;
    @Expose
    private String appName;
    @Expose
    private String fmversion;
    @Expose
    private String username;
    /**
     * Same derivation as in Feedback: "AA:BB:CC:DD:EE:FF" is stored as "AABBCCDDEEFF"; the setter
     * below bypasses the stripping.
     */
    @Expose
    private String phonemac = AppUtils.getMacAddress().replace(":","");
    /**
     * Recomputed on every construction from NetConfig: the configured company code goes through
     * BitUtil.stringToBytes and then AppUtils.bytesToHex with an empty separator. It is protected,
     * so subclasses can read or replace it directly.
     */
    @Expose
    protected String companyCode = AppUtils.bytesToHex(BitUtil.stringToBytes(NetConfig.getConfig().companyCode), "");

    /**
     * Read from responses only, never sent.
     */
    @Expose(serialize = false)
    private Integer retcode;

    private boolean success;

    private int msg;

    public String getAccessKey() {
        return accessKey;
    }

    public void setAccessKey(String accessKey) {
        this.accessKey = accessKey;
    }

    public Integer getOpertype() {
        return opertype;
    }

    public void setOpertype(Integer opertype) {
        this.opertype = opertype;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getRegSn() {
        return regSn;
    }

    public void setRegSn(String regSn) {
        this.regSn = regSn;
    }

    public Integer getRetcode() {
        return retcode;
    }

    public void setRetcode(Integer retcode) {
        this.retcode = retcode;
    }

    public String getAppType() {
        return appType;
    }

    public void setAppType(String appType) {
        this.appType = appType;
    }

    public String getAppVersion() {
        return appVersion;
    }

    public void setAppVersion(String appVersion) {
        this.appVersion = appVersion;
    }

    public String getAppName() {
        return appName;
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }

    public String getFmversion() {
        return fmversion;
    }

    public void setFmversion(String fmversion) {
        this.fmversion = fmversion;
    }

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getPhonemac() {
        return phonemac;
    }

    public void setPhonemac(String phonemac) {
        this.phonemac = phonemac;
    }

    public String getNew_password() {
        return new_password;
    }

    public void setNew_password(String new_password) {
        this.new_password = new_password;
    }

    public String getOld_password() {
        return old_password;
    }

    public void setOld_password(String old_password) {
        this.old_password = old_password;
    }

    public int getMsg() {
        return msg;
    }

    public void setMsg(int msg) {
        this.msg = msg;
    }

    public String getCompanyCode() {
        return companyCode;
    }

    /**
     * Stores the string as given, skipping the hex conversion the initialiser applies.
     */
    public void setCompanyCode(String companyCode) {
        this.companyCode = companyCode;
    }
}
