/*
 * Adds the list of member devices, each a MAC with a status, to the group fields of
 * WIFIGroupModel, and lets callers find a member by MAC.
 */
package com.velvinix.model.http;

import com.google.gson.annotations.Expose;

import java.util.List;

public class WIFIGroup extends WIFIGroupModel implements Cloneable {
    @Expose
    private List<WIFIGroupDev> dev;

    public List<WIFIGroupDev> getDev() {
        return dev;
    }

    /**
     * Walks the list in order and returns the first entry whose MAC equals the argument exactly,
     * case included, or null; a null argument returns null after the walk. The list must be set
     * first, since a null list throws NullPointerException.
     */
    public WIFIGroupDev getDevForMac(String mac) {
        WIFIGroupDev wifiGroupDev = null;
        for (WIFIGroupDev dev : this.dev) {
            if (mac == null) {
                wifiGroupDev = null;
                continue;
            } else if (mac.equals(dev.getMac())) {
                wifiGroupDev = dev;
                break;
            }
            wifiGroupDev = null;
        }
        return wifiGroupDev;
    }

    public void setDev(List<WIFIGroupDev> dev) {
        this.dev = dev;
    }

    public static class WIFIGroupDev {
        @Expose
        private String mac;
        @Expose
        private Integer stat;

        public String getMac() {
            return this.mac;
        }

        public Integer getStat() {
            return this.stat;
        }

        public void setMac(String mac) {
            this.mac = mac;
        }

        public void setStat(Integer stat) {
            this.stat = stat;
        }
    }
}
