/*
 * Reports a background job's result on the UI thread. Mode 0 refreshes the main screen, re-enables
 * its refresh button and shows a success or retry message; any other mode closes the provisioning
 * screen with RESULT_OK or RESULT_CANCELED. The stored activity must match the mode, or the cast
 * throws.
 */
package app.mdm;

import android.app.Activity;
import android.content.Intent;
import android.widget.Toast;

import com.zalneza.devicemanager.MainActivity;
import com.zalneza.devicemanager.ProvisioningActivity;

public final class UiResultRunnable implements Runnable {
    public final int mode;
    public final Activity activity;
    public final boolean success;

    public UiResultRunnable(Activity activity, boolean success, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.success = success;
    }

    @Override
    public final void run() {
        switch (mode) {
            case 0: {
                MainActivity mainActivity = (MainActivity) activity;
                mainActivity.refreshStatus();
                mainActivity.refreshButton.setEnabled(true);
                Toast.makeText(mainActivity,
                        success ? "Estado actualizado desde Acme MDM" : "No se pudo actualizar; se reintentará automáticamente",
                        Toast.LENGTH_LONG).show();
                return;
            }
            default: {
                ProvisioningActivity provisioningActivity = (ProvisioningActivity) activity;
                // A destroyed screen gets no result and is not finished again.
                if (!provisioningActivity.isDestroyed()) {
                    if (success) {
                        // The OK result is sent with an empty Intent.
                        provisioningActivity.setResult(Activity.RESULT_OK, new Intent());
                    } else {
                        provisioningActivity.setResult(Activity.RESULT_CANCELED);
                    }
                    provisioningActivity.finish();
                }
                return;
            }
        }
    }
}
