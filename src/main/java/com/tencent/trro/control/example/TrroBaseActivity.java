/*
 * Base activity that gates startup on runtime permissions. On Android 6.0 and later,
 * checkPermission requests whichever of write storage, record audio and read storage are missing.
 * onRequestPermissionsResult then calls the subclass's onPermissionGranted only when every
 * requested permission came back granted. When nothing is missing, or on older Android,
 * checkPermission just returns true and no result callback arrives, so the caller must go on by
 * itself in that case.
 */
package com.tencent.trro.control.example;

import static android.Manifest.permission.READ_EXTERNAL_STORAGE;
import static android.Manifest.permission.RECORD_AUDIO;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;

import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import java.util.ArrayList;
import java.util.List;

public abstract class TrroBaseActivity extends AppCompatActivity {

    protected static final int REQ_PERMISSION_CODE = 0x1000;
    /**
     * Counts the grants within one result callback; it is reset to 0 at the end so the next
     * request starts from zero.
     */
    protected int mGrantedCount = 0;

    protected abstract void onPermissionGranted();

    protected boolean checkPermission() {
        boolean permissionGranted = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            List<String> permissions = new ArrayList<>();
            if (ActivityCompat.checkSelfPermission(this,
                    WRITE_EXTERNAL_STORAGE)
                    != PackageManager.PERMISSION_GRANTED) {
                permissions.add(WRITE_EXTERNAL_STORAGE);
                Log.e("checkPermission", "WRITE_EXTERNAL_STORAGE");
            }
            if (ActivityCompat.checkSelfPermission(this, RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
                permissions.add(RECORD_AUDIO);
                Log.e("checkPermission", "RECORD_AUDIO");
            }
            if (ActivityCompat.checkSelfPermission(this, READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                permissions.add(READ_EXTERNAL_STORAGE);
                Log.e("checkPermission", "READ_EXTERNAL_STORAGE");
            }
            if (permissions.size() != 0) {
                ActivityCompat.requestPermissions(
                        this,
                        permissions.toArray(new String[0]),
                        REQ_PERMISSION_CODE);
                permissionGranted = false;
            }
        }
        return permissionGranted;
    }

    @Override public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == REQ_PERMISSION_CODE) {
            for (int ret : grantResults) {
                if (ret == PackageManager.PERMISSION_GRANTED) {
                    mGrantedCount++;
                }
            }

            // For example, if two permissions are requested and one is granted, 1 is not equal to
            // 2, so a toast shows instead. An empty grantResults, as when the request is
            // interrupted, also leads to the toast.
            if (grantResults.length > 0 && mGrantedCount == permissions.length) {
                onPermissionGranted();
            } else {
                Toast.makeText(this,
                        "权限异常",
                        Toast.LENGTH_SHORT).show();
            }

            mGrantedCount = 0;
        }
    }
}
