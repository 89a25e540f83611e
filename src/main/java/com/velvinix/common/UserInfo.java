/*
 * A mutable holder for two strings and five flags, each read and written through its own accessor
 * after the no-argument constructor. The strings start null, the primitive flags start false, and
 * reachable starts null.
 */
package com.velvinix.common;

/**
 * The signed-in account, saved as JSON under these field names: gatewayId is the login e-mail and
 * gatewayName the password; enabled is "remember password", paired "auto login", learned the
 * local (LAN-only) mode, and locked, set once the account went online, takes it online again on
 * each reconnect.
 */
public class UserInfo {
    private String gatewayName;
    private String gatewayId;
    private boolean enabled;
    private boolean paired;
    /**
     * Boxed, unlike the other flags, so it stays null until setReachable is called.
     */
    private Boolean reachable;
    private boolean learned;
    private boolean locked;

    public UserInfo() {
    }

    public String getGatewayName() {
        return gatewayName;
    }

    public String getGatewayId() {
        return gatewayId;
    }

    public boolean isPaired() {
        return paired;
    }

    /**
     * Unboxing throws NullPointerException if setReachable has not been called yet.
     */
    public boolean isReachable() {
        return reachable;
    }

    public boolean isLearned() {
        return learned;
    }

    public boolean isLocked() {
        return locked;
    }

    public boolean isEnabled() {
        return enabled;
    }

    /**
     * After the first call, isReachable no longer throws.
     */
    public void setReachable(boolean reachable) {
        this.reachable = reachable;
    }

    public void setPaired(boolean paired) {
        this.paired = paired;
    }

    public void setLearned(boolean learned) {
        this.learned = learned;
    }

    public void setLocked(boolean locked) {
        this.locked = locked;
    }

    public void setGatewayName(String gatewayName) {
        this.gatewayName = gatewayName;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void setGatewayId(String gatewayId) {
        this.gatewayId = gatewayId;
    }

    public void setListener(Callback listener) {

    }


    public static class Callback {

    }
}
