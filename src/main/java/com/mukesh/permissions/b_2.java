package com.mukesh.permissions;

import java.util.List;

/**
 * Receives the outcome that a_2.b derives from a permission request result.
 */
public interface b_2 {
    // every requested permission was granted
    void b(List<String> grantedPermissions);
    // the permissions that were granted when some were denied
    void c(List<String> grantedPermissions);
    // the permissions that were denied
    void a(List<String> deniedPermissions);
}
