/*
 * Checks and requests a fixed set of runtime permissions for one activity, and reports the outcome
 * through a callback. A caller checks hasPermissions first and calls requestPermissions when it
 * returns false. The activity's permission result must then be forwarded to
 * onRequestPermissionsResult, which matches the request code and calls onPermissionsGranted or
 * onPermissionsDenied.
 */
package com.daltanor.chromaconfigurator.permission;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

public class PermissionRequester {

    public interface PermissionCallback {
        void onPermissionsGranted();

        void onPermissionsDenied();
    }

    private Activity activity;
    private String[] permissions;
    private int requestCode;
    private PermissionCallback callback;

    public PermissionRequester(Activity activity, String[] permissions, int requestCode, PermissionCallback callback) {
        this.activity = activity;
        this.permissions = permissions;
        this.requestCode = requestCode;
        this.callback = callback;
    }

    /**
     * Stops at the first permission that is not granted. An empty permissions array returns true.
     */
    public boolean hasPermissions() {
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }

        return true;
    }

    public void requestPermissions() {
        // The answer does not come back here; it reaches the activity, which must pass it on to
        // onRequestPermissionsResult.
        ActivityCompat.requestPermissions(activity, permissions, requestCode);
    }

    public void onRequestPermissionsResult(
            int requestCode,
            String[] permissions,
            int[] grantResults
    ) {
        // Results for other request codes are ignored without a callback. Every grant result must
        // be granted. An empty result array, as on a cancelled request, counts as denied.
        if (requestCode == this.requestCode) {
            boolean granted = grantResults.length > 0;
            for (int grantResult : grantResults) {
                // Using &= means one denied entry cannot be undone by a later granted one.
                granted &= grantResult == PackageManager.PERMISSION_GRANTED;
            }
            if (granted) {
                callback.onPermissionsGranted();
            } else {
                callback.onPermissionsDenied();
            }
        }
    }
}
