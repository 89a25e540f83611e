/*
 * Describes one device with its MAC, type, auth code, name, image, order, last operation and
 * sharing details, on top of the shared HttpModel fields. The MAC is upper-cased when set through
 * setMacAddress and again when read, but the full constructor and Gson write the field directly,
 * so the stored and serialized value may keep its original case. clone gives a field-by-field copy
 * through Object.clone.
 */
package com.velvinix.model.http;

import com.google.gson.annotations.Expose;

public class WiFiDev extends HttpModel implements Cloneable {
    @Expose
    private String authCode;

    @Expose
    private String deviceName;

    @Expose
    private String deviceType;

    @Expose
    private String imageName;

    @Expose
    private Long lastOperation;

    @Expose
    private String macAddress;

    @Expose
    private Integer orderNumber;

    @Expose
    private Integer shareFlag;

    @Expose
    private String shareFrom;

    @Expose
    private String shareDate;

    /**
     * Assigns every argument as given; the MAC is not upper-cased here, so "aa:bb" is stored as is
     * and getMacAddress later returns "AA:BB".
     */
    public WiFiDev(
            String macAddress, String deviceType, String authCode,
            String deviceName, String imageName,
            Integer orderNumber, Long lastOperation, Integer shareFlag ,
            String shareFrom , String shareDate) {
        this.macAddress = macAddress;
        this.deviceType = deviceType;
        this.authCode = authCode;
        this.deviceName = deviceName;
        this.imageName = imageName;
        this.orderNumber = orderNumber;
        this.lastOperation = lastOperation;
        this.shareFlag = shareFlag;
        this.shareFrom = shareFrom ;
        this.shareDate = shareDate ;
    }

    public WiFiDev() {
    }

    /**
     * Object.clone copies each field reference; every field here and in HttpModel is a String,
     * boxed number, boolean or int, so changing the copy through its setters never changes the
     * original.
     */
    @Override
    public Object clone() throws CloneNotSupportedException {
        return super.clone() ;
    }

    public String getAuthCode() {
        return this.authCode;
    }

    public String getDeviceName() {
        return this.deviceName;
    }

    public String getDeviceType() {
        return this.deviceType;
    }

    public String getImageName() {
        return this.imageName;
    }

    public Long getLastOperation() {
        return this.lastOperation;
    }

    /**
     * Requires the MAC to be set; a null field makes toUpperCase throw NullPointerException.
     */
    public String getMacAddress() {
        return this.macAddress.toUpperCase();
    }

    public Integer getOrderNumber() {
        return this.orderNumber;
    }

    public String getShareFrom() {
        return shareFrom;
    }

    public void setShareFrom(String shareFrom) {
        this.shareFrom = shareFrom;
    }

    public String getShareDate() {
        return shareDate;
    }

    public void setShareDate(String shareDate) {
        this.shareDate = shareDate;
    }

    public void setAuthCode(String authCode) {
        this.authCode = authCode;
    }

    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }

    public void setDeviceType(String deviceType) {
        this.deviceType = deviceType;
    }

    public void setImageName(String imageName) {
        this.imageName = imageName;
    }

    public void setLastOperation(Long lastOperation) {
        this.lastOperation = lastOperation;
    }

    /**
     * Upper-cases on the way in, so a null argument throws NullPointerException.
     */
    public void setMacAddress(String macAddress) {
        this.macAddress = macAddress.toUpperCase();
    }

    public void setOrderNumber(Integer orderNumber) {
        this.orderNumber = orderNumber;
    }

    public Integer getShareFlag() {
        return shareFlag;
    }

    public void setShareFlag(Integer shareFlag) {
        this.shareFlag = shareFlag;
    }
}
