/*
 * Adds a group's id, colour, name and added-devices string to the shared HttpModel fields, with a
 * no-argument constructor for setter-based filling and one that sets all four at once.
 */
package com.velvinix.model.http;

import com.google.gson.annotations.Expose;

public class WIFIGroupModel extends HttpModel {

    @Expose
    private Long groupid;
    @Expose
    private Integer groupcolor;
    @Expose
    private String groupname;
    @Expose
    private String groupadddevs;

    public String getGroupadddevs() {
        return this.groupadddevs;
    }

    public Integer getGroupcolor() {
        return this.groupcolor;
    }

    public Long getGroupid() {
        return this.groupid;
    }

    public String getGroupname() {
        return this.groupname;
    }

    public void setGroupadddevs(String groupadddevs) {
        this.groupadddevs = groupadddevs;
    }

    public void setGroupcolor(Integer groupcolor) {
        this.groupcolor = groupcolor;
    }

    public void setGroupid(Long groupid) {
        this.groupid = groupid;
    }

    public void setGroupname(String groupname) {
        this.groupname = groupname;
    }

    public WIFIGroupModel() {
    }

    /**
     * Stores the arguments as given with no checks; the inherited HttpModel initialisers still run
     * first, so MAC and company code are filled either way.
     */
    public WIFIGroupModel(Long groupid, Integer groupcolor, String groupname, String groupadddevs) {
        this.groupid = groupid;
        this.groupcolor = groupcolor;
        this.groupname = groupname;
        this.groupadddevs = groupadddevs;
    }
}
