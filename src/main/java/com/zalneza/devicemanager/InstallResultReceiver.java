package com.zalneza.devicemanager;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInstaller;

/**
 * Keeps the installer's answer for a private APK, which MainActivity shows.
 */
public final class InstallResultReceiver extends BroadcastReceiver {
    @Override public final void onReceive(Context context, Intent intent) {
        context.getApplicationContext()
                .getSharedPreferences("capresso_apk_install_state", Context.MODE_PRIVATE).edit()
                .putInt("status", intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE))
                .putString("package_name", intent.getStringExtra("package_name"))
                .putLong("version_code", intent.getLongExtra("version_code", -1L))
                .commit();
    }
}
