/*
 * Acts as the app's device admin receiver: it shows a toast when admin rights are granted, returns
 * a warning when removal is requested, and passes the provisioning-complete intent to a new
 * KioskStore.
 */
package com.zalneza.devicemanager.admin;

import app.mdm.KioskStore;

import android.app.admin.DeviceAdminReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import com.zalneza.devicemanager.oficialcandidate.R;

public final class CapressoDeviceAdminReceiver extends DeviceAdminReceiver {

    /**
     * Device policy calls use this component to identify the admin.
     */
    public static ComponentName componentName(Context context) {
        return new ComponentName(context, CapressoDeviceAdminReceiver.class);
    }

    @Override
    public void onEnabled(Context context, Intent intent) {
        Toast.makeText(context, R.string.admin_label, Toast.LENGTH_SHORT).show();
    }

    @Override
    public CharSequence onDisableRequested(Context context, Intent intent) {
        // The system shows this text before removing admin rights; it does not block removal.
        return "La administración solo debe retirarse mediante el procedimiento de laboratorio autorizado.";
    }

    @Override
    public void onProfileProvisioningComplete(Context context, Intent intent) {
        new KioskStore(context, 3).handleProvisioning(intent);
    }
}
