/*
 * Records each install status broadcast locally, then, for intents that carry a command id,
 * reports it to the MDM on a worker thread. The status, package name and version code are
 * committed to preferences before anything else, so they are kept even when no command id or
 * device id exists. The report is stored as result sequence 2 under KioskStore.LOCK and is posted,
 * signed, to the command's results path only when a device id is registered.
 */
package com.zalneza.devicemanager;

import app.mdm.KioskStore;
import app.mdm.MdmClient;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInstaller;

import java.time.Instant;

import org.json.JSONObject;

/**
 * Keeps the installer's answer for a private APK, which MainActivity shows, and reports it to the
 * MDM as the second result of the INSTALL_APP command that started the install.
 */
public final class InstallResultReceiver extends BroadcastReceiver {
    @Override public final void onReceive(Context context, Intent intent) {
        Context appContext = context.getApplicationContext();
        // A missing status extra counts as STATUS_FAILURE and is reported as failed.
        int status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE);
        appContext.getSharedPreferences("capresso_apk_install_state", Context.MODE_PRIVATE).edit()
                .putInt("status", status)
                .putString("package_name", intent.getStringExtra("package_name"))
                .putLong("version_code", intent.getLongExtra("version_code", -1L))
                .commit();
        String commandId = intent.getStringExtra("command_id");
        if (commandId == null) {
            return;
        }
        // goAsync keeps the broadcast alive after onReceive returns; the finally block finishes it
        // on every path.
        PendingResult pending = goAsync();
        new Thread(() -> {
            try {
                boolean installed = status == PackageInstaller.STATUS_SUCCESS;
                String result = installed ? "succeeded" : "failed";
                // Status 0, which is STATUS_SUCCESS, gives
                // {"code":"APK_INSTALLED","installer_status":0}; any other value, say 3, gives
                // APK_INSTALL_FAILED with that number.
                String detail = "{\"code\":\"" + (installed ? "APK_INSTALLED" : "APK_INSTALL_FAILED")
                        + "\",\"installer_status\":" + status + "}";
                synchronized (KioskStore.LOCK) {
                    new KioskStore(appContext, 0).recordResult(commandId, 2, result, detail,
                            Instant.now().getEpochSecond());
                }
                KioskStore registration = new KioskStore(appContext, 1);
                String deviceId = registration.getMdmDeviceId();
                if (deviceId != null) {
                    String body = new JSONObject().put("sequence", 2).put("result", result)
                            .put("detail", new JSONObject(detail)).toString();
                    new MdmClient(2).postSigned("/device/commands/" + commandId + "/results", body,
                            deviceId.toLowerCase(),
                            registration.prefs.getString("active_key_id", MdmClient.KEY_ALIAS),
                            new MdmClient(appContext));
                }
            } catch (Exception ignored) {
                // The result stays recorded; a failed post is not retried.
            } finally {
                pending.finish();
            }
        }).start();
    }
}
