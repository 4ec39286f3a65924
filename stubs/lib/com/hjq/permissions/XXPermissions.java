/*
 * Stand-in for XXPermissions (not served by any registry here). Checks and requests runtime
 * permissions through Android's own API: a headless fragment asks the system and reports back.
 */
package com.hjq.permissions;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.pm.PackageManager;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.hjq.permissions.permission.base.IPermission;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public final class XXPermissions {
    private final Context context;
    private final List<IPermission> permissions = new ArrayList<>();
    private OnPermissionInterceptor interceptor = new OnPermissionInterceptor() {};
    private OnPermissionDescription description = new OnPermissionDescription() {};

    private XXPermissions(Context context) {
        this.context = context;
    }

    public static XXPermissions with(Context context) { return new XXPermissions(context); }

    public static XXPermissions with(Fragment fragment) { return new XXPermissions(fragment.requireActivity()); }

    public static boolean isGrantedPermissions(Context context, List<IPermission> permissions) {
        for (IPermission p : permissions) {
            if (!isGranted(context, p)) return false;
        }
        return true;
    }

    private static boolean isGranted(Context context, IPermission permission) {
        return ContextCompat.checkSelfPermission(context, permission.getPermissionName()) == PackageManager.PERMISSION_GRANTED;
    }

    public XXPermissions permission(IPermission permission) {
        if (!permissions.contains(permission)) permissions.add(permission);
        return this;
    }

    public XXPermissions interceptor(OnPermissionInterceptor interceptor) {
        this.interceptor = interceptor;
        return this;
    }

    public XXPermissions description(OnPermissionDescription description) {
        this.description = description;
        return this;
    }

    /**
     * Unlike XXPermissions, which in debug builds throws when a requested permission is not
     * declared in the manifest, this stub makes no such check: it goes straight to the system
     * request and reports the outcome.
     */
    public void request(OnPermissionCallback callback) {
        List<IPermission> denied = new ArrayList<>();
        for (IPermission p : permissions) {
            if (!isGranted(context, p)) denied.add(p);
        }
        FragmentActivity activity = findActivity(context);
        if (denied.isEmpty() || activity == null || activity.isFinishing()) {
            // Nothing to ask, or nobody to ask through: report the current state.
            finish(activity, callback);
            return;
        }
        description.askWhetherRequestPermission(activity, denied, () -> {
            description.onRequestPermissionStart(activity, denied);
            PermissionFragment fragment = new PermissionFragment();
            fragment.names = new String[denied.size()];
            for (int i = 0; i < denied.size(); i++) fragment.names[i] = denied.get(i).getPermissionName();
            fragment.onDone = () -> {
                description.onRequestPermissionEnd(activity, denied);
                finish(activity, callback);
            };
            activity.getSupportFragmentManager().beginTransaction().add(fragment, "XXPermissions").commitAllowingStateLoss();
        }, () -> finish(activity, callback));
    }

    private void finish(Activity activity, OnPermissionCallback callback) {
        List<IPermission> granted = new ArrayList<>();
        List<IPermission> denied = new ArrayList<>();
        for (IPermission p : permissions) {
            (isGranted(context, p) ? granted : denied).add(p);
        }
        interceptor.onRequestPermissionEnd(activity, granted, denied, callback);
    }

    private static FragmentActivity findActivity(Context context) {
        while (context instanceof ContextWrapper) {
            if (context instanceof FragmentActivity) return (FragmentActivity) context;
            context = ((ContextWrapper) context).getBaseContext();
        }
        return null;
    }

    /** Asks the system once it is resumed, then removes itself. */
    public static final class PermissionFragment extends Fragment {
        String[] names;
        Runnable onDone;
        private boolean asked;
        private final ActivityResultLauncher<String[]> launcher =
                registerForActivityResult(new ActivityResultContracts.RequestMultiplePermissions(), this::onResult);

        @Override
        public void onResume() {
            super.onResume();
            if (asked || names == null) return;
            asked = true;
            launcher.launch(names);
        }

        private void onResult(Map<String, Boolean> result) {
            getParentFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
            if (onDone != null) onDone.run();
        }
    }
}
