/*
 * Stand-in for XXPermissions (not served by any registry here): explains a request to the user
 * before and while the system asks.
 */
package com.hjq.permissions;

import android.app.Activity;

import com.hjq.permissions.permission.base.IPermission;

import java.util.List;

public interface OnPermissionDescription {
    /** Calls continueRequest to go on with the system request, or stopRequest to give up. */
    default void askWhetherRequestPermission(Activity activity, List<IPermission> permissions,
                                             Runnable continueRequest, Runnable stopRequest) {
        continueRequest.run();
    }

    default void onRequestPermissionStart(Activity activity, List<IPermission> permissions) {}

    default void onRequestPermissionEnd(Activity activity, List<IPermission> permissions) {}
}
