package app.mdm;

import android.app.Activity;
import android.content.Intent;
import android.widget.Toast;

import com.zalneza.devicemanager.MainActivity;
import com.zalneza.devicemanager.ProvisioningActivity;

/**
 * Runs on the UI thread after a BackgroundTask; mode 0 reports sync, any other mode finishes
 * provisioning.
 */
public final class UiResultRunnable implements Runnable {
    public final int mode;
    public final Activity activity;
    public final boolean success;

    public UiResultRunnable(Activity activity, boolean z, int i) {
        this.mode = i;
        this.activity = activity;
        this.success = z;
    }

    @Override
    public final void run() {
        int i = mode;
        boolean result = success;
        Activity activityContext = activity;
        switch (i) {
            case 0: {
                MainActivity mainActivity = (MainActivity) activityContext;
                mainActivity.refreshStatus();
                // Re-enables the button that was disabled when the sync started.
                mainActivity.refreshButton.setEnabled(true);
                Toast.makeText(mainActivity,
                        result ? "Estado actualizado desde Acme MDM" : "No se pudo actualizar; se reintentará automáticamente",
                        1).show();
                return;
            }
            default: {
                ProvisioningActivity provisioningActivity = (ProvisioningActivity) activityContext;
                // The activity may be destroyed while provisioning ran; then no result is set.
                if (!provisioningActivity.isDestroyed()) {
                    if (result) {
                        // -1 is RESULT_OK and 0 is RESULT_CANCELED.
                        provisioningActivity.setResult(-1, new Intent());
                    } else {
                        provisioningActivity.setResult(0);
                    }
                    provisioningActivity.finish();
                }
                return;
            }
        }
    }
}
