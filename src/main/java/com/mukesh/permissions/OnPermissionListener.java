package com.mukesh.permissions;

import java.util.List;

/**
 * Receives the outcome that EasyPermissions.onRequestPermissionsResult derives from a permission
 * request result.
 */
public interface OnPermissionListener {
    // every requested permission was granted
    void onAllPermissionsGranted(List<String> grantedPermissions);
    // the permissions that were granted when some were denied
    void onPermissionsGranted(List<String> grantedPermissions);
    // the permissions that were denied
    void onPermissionsDenied(List<String> deniedPermissions);
}
