package com.mukesh.permissions;

import android.app.Activity;
import android.content.pm.PackageManager;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Checks and requests runtime permissions for one activity and reports the results to a b_2
 * callback. Instances are built through the nested b_2 builder.
 */
public class a_2 {

    private final Activity a;
    private final com.mukesh.permissions.b_2 b;

    /**
     * True only when every given permission is already granted; with no permissions given it
     * returns true.
     */
    public boolean a(String... perms) {
        for (String perm : perms) {
            if (ContextCompat.checkSelfPermission(a, perm) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }

        }
        return true;

    }

    /**
     * Splits request results by grant state; any result other than PERMISSION_DENIED counts as
     * granted. If all were granted, b.b receives the full array. Otherwise b.c and b.a are both
     * called, even when one of their lists is empty.
     */
    public void b(String[] permissions, int[] grantResults) {

        List<String> grantedRequestedPermissions = new ArrayList<>();
        List<String> deniedRequestedPermissions = new ArrayList<>();
        for (int i = 0; i < grantResults.length; i++) {
            if (grantResults[i] == PackageManager.PERMISSION_DENIED) {
                deniedRequestedPermissions.add(permissions[i]);
            } else {
                grantedRequestedPermissions.add(permissions[i]);
            }
        }
        // Example: three permissions with one denied gives b.c two entries and b.a one.
        if (grantedRequestedPermissions.size() == permissions.length) {
            b.b(Arrays.asList(permissions));
        } else {
            b.c(grantedRequestedPermissions);
            b.a(deniedRequestedPermissions);
        }
    }

    /**
     * Requests only the permissions not yet granted, using request code 10002. If all are already
     * granted, no request is made and no callback fires.
     */
    public void c(String... permissions) {
        List<String> permissionList = new ArrayList<>();
        for (String perm : permissions) {
            if (ContextCompat.checkSelfPermission(a, perm) != PackageManager.PERMISSION_GRANTED) {
                permissionList.add(perm);
            }

        }
        if (permissionList.size() > 0) {
            ActivityCompat.requestPermissions(a, permissionList.toArray(new String[0]), 10002);
        }


    }

    private a_2(b_2 builder) {
        this.a = builder.a;
        this.b = builder.b;
    }

    public static class b_2 {
        private Activity a;
        private com.mukesh.permissions.b_2 b;

        public a_2 c() {
            return new a_2(this);
        }

        public b_2 d(com.mukesh.permissions.b_2 callback) {
            this.b = callback;
            return this;
        }

        public b_2 e(Activity activity) {
            this.a = activity;
            return this;
        }
    }


}
