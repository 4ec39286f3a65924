/*
 * Stand-in for XXPermissions (not served by any registry here): a permission the app asks for.
 */
package com.hjq.permissions.permission.base;

public interface IPermission {
    /** The Android permission name, e.g. android.permission.CAMERA. */
    String getPermissionName();
}
