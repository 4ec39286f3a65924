/*
 * Stand-in for XXPermissions (not served by any registry here): the permissions the app asks for,
 * mapped to the Android permission of the running SDK level.
 */
package com.hjq.permissions.permission;

import android.Manifest;
import android.os.Build;

import com.hjq.permissions.permission.base.IPermission;

public final class PermissionLists {
    private PermissionLists() {}

    private static IPermission of(String name) {
        return new IPermission() {
            @Override public String getPermissionName() { return name; }
            @Override public boolean equals(Object o) {
                return o instanceof IPermission && name.equals(((IPermission) o).getPermissionName());
            }
            @Override public int hashCode() { return name.hashCode(); }
            @Override public String toString() { return name; }
        };
    }

    public static IPermission getCameraPermission() { return of(Manifest.permission.CAMERA); }

    public static IPermission getRecordAudioPermission() { return of(Manifest.permission.RECORD_AUDIO); }

    public static IPermission getReadMediaImagesPermission() {
        return of(Build.VERSION.SDK_INT >= 33 ? Manifest.permission.READ_MEDIA_IMAGES : Manifest.permission.READ_EXTERNAL_STORAGE);
    }

    public static IPermission getReadMediaVideoPermission() {
        return of(Build.VERSION.SDK_INT >= 33 ? Manifest.permission.READ_MEDIA_VIDEO : Manifest.permission.READ_EXTERNAL_STORAGE);
    }

    public static IPermission getWriteExternalStoragePermission() { return of(Manifest.permission.WRITE_EXTERNAL_STORAGE); }
}
