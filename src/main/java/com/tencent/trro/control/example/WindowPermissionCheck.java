/*
 * Checks and requests the overlay permission, which exists from Android M on; earlier versions are
 * treated as granted. When the permission is missing, checkPermission opens the system settings
 * page with request code 0. The caller forwards its activity result to onActivityResult, which
 * re-checks and reports through the listener.
 */
package com.tencent.trro.control.example;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.widget.Toast;

public class WindowPermissionCheck {

    public interface OnWindowPermissionListener {
        void onSuccess();
        void onFailure();
    }

    public static boolean checkPermission(Activity activity) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (Settings.canDrawOverlays(activity)) {
                return true;
            } else {
                Toast.makeText(activity, "当前无权限，请授权", Toast.LENGTH_SHORT).show();
                Intent intent= new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                        Uri.parse("package:" + activity.getPackageName()));
                // Request code 0 must match the check in onActivityResult.
                activity.startActivityForResult(intent, 0);
            }
        } else {
            return true;
        }

        // Reached only on M or later when the permission is missing, after the settings page was
        // launched.
        return false;
    }

    public static void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data,
                                        OnWindowPermissionListener listener) {
        // Other request codes are ignored without calling the listener.
        if (requestCode == 0) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if(Settings.canDrawOverlays(activity)) {
                    // 返回的时候再次检查
                    Toast.makeText(activity.getApplicationContext(), "授权成功", Toast.LENGTH_SHORT).show();
                    if (listener != null) {
                        listener.onSuccess();
                    }

                } else {
                    Toast.makeText(activity.getApplicationContext(), "授权失败", Toast.LENGTH_SHORT).show();
                    if (listener != null) {
                        listener.onFailure();
                    }
                }
            } else {
                Toast.makeText(activity.getApplicationContext(), "授权成功", Toast.LENGTH_SHORT).show();
                if (listener != null) {
                    listener.onSuccess();
                }
            }
        }
    }
}
