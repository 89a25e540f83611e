/*
 * Handles runtime permissions for one Activity. request asks the system only for permissions still
 * missing. The Activity must then pass the arrays from its own result callback to
 * onRequestPermissionsResult, which sorts them into granted and denied and calls the
 * OnPermissionListener. Builder.with and Builder.listener must both be called before build,
 * because neither value is checked for null and both are used directly.
 */
package com.mukesh.permissions;

import android.app.Activity;
import android.content.pm.PackageManager;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Checks and requests runtime permissions for one activity and reports the results to an
 * OnPermissionListener. Instances are built through the nested Builder.
 */
public class EasyPermissions {

    private final Activity activity;
    private final OnPermissionListener onPermissionListener;

    /**
     * True only when every given permission is already granted; with no permissions given it
     * returns true.
     */
    public boolean hasPermission(String... perms) {
        for (String perm : perms) {
            if (ContextCompat.checkSelfPermission(activity, perm) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }

        }
        return true;

    }

    /**
     * Splits request results by grant state; any result other than PERMISSION_DENIED counts as
     * granted. If all were granted, onAllPermissionsGranted receives the full array. Otherwise
     * onPermissionsGranted and onPermissionsDenied are both called, even when one of their lists
     * is empty.
     */
    public void onRequestPermissionsResult(String[] permissions, int[] grantResults) {

        List<String> grantedRequestedPermissions = new ArrayList<>();
        List<String> deniedRequestedPermissions = new ArrayList<>();
        // The loop runs over grantResults and takes the permission at the same index, so
        // permissions must be at least as long as grantResults.
        for (int i = 0; i < grantResults.length; i++) {
            if (grantResults[i] == PackageManager.PERMISSION_DENIED) {
                deniedRequestedPermissions.add(permissions[i]);
            } else {
                grantedRequestedPermissions.add(permissions[i]);
            }
        }
        // Example: three permissions with one denied gives onPermissionsGranted two entries and
        // onPermissionsDenied one.
        if (grantedRequestedPermissions.size() == permissions.length) {
            // Arrays.asList gives a fixed-size list backed by the caller's array.
            onPermissionListener.onAllPermissionsGranted(Arrays.asList(permissions));
        } else {
            onPermissionListener.onPermissionsGranted(grantedRequestedPermissions);
            onPermissionListener.onPermissionsDenied(deniedRequestedPermissions);
        }
    }

    /**
     * Requests only the permissions not yet granted, using request code 10002. If all are already
     * granted, no request is made and no callback fires.
     */
    public void request(String... permissions) {
        List<String> permissionList = new ArrayList<>();
        for (String perm : permissions) {
            if (ContextCompat.checkSelfPermission(activity, perm) != PackageManager.PERMISSION_GRANTED) {
                permissionList.add(perm);
            }

        }
        if (permissionList.size() > 0) {
            // Only the missing permissions are passed, so the result arrays later handed to
            // onRequestPermissionsResult hold just those.
            ActivityCompat.requestPermissions(activity, permissionList.toArray(new String[0]), 10002);
        }


    }

    private EasyPermissions(Builder builder) {
        this.activity = builder.activity;
        this.onPermissionListener = builder.onPermissionListener;
    }

    public static class Builder {
        private Activity activity;
        private OnPermissionListener onPermissionListener;

        /**
         * build copies both fields into the new instance, so the Builder can be changed and reused
         * afterwards.
         */
        public EasyPermissions build() {
            return new EasyPermissions(this);
        }

        public Builder listener(OnPermissionListener callback) {
            this.onPermissionListener = callback;
            return this;
        }

        public Builder with(Activity activity) {
            this.activity = activity;
            return this;
        }
    }


}
