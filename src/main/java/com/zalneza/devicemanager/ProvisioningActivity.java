package com.zalneza.devicemanager;

import app.mdm.BackgroundTask;
import app.mdm.KioskStore;

import android.app.Activity;
import android.os.Bundle;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Answers the setup wizard's policy-compliance step of QR provisioning: keeps the enrolment token
 * of its admin extras bundle, activates device owner off the main thread, then sets the result
 * and finishes.
 */
public final class ProvisioningActivity extends Activity {
    public final ExecutorService backgroundExecutor = Executors.newSingleThreadExecutor();

    @Override public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        new KioskStore(this, 3).handleProvisioning(getIntent());
        backgroundExecutor.execute(new BackgroundTask(this, 2));
    }

    @Override public final void onDestroy() {
        backgroundExecutor.shutdown();
        super.onDestroy();
    }
}
