/*
 * Runs one of three jobs chosen by taskId, casting the stored activity to the type that job needs,
 * so the id and the activity must match or the cast throws. Job 0 syncs policy once, job 1
 * refreshes the status, and any other id activates device owner during provisioning. Job 0 and the
 * provisioning job post their outcome back to the UI thread through UiResultRunnable.
 */
package app.mdm;

import android.app.Activity;

import com.zalneza.devicemanager.MainActivity;
import com.zalneza.devicemanager.ProvisioningActivity;

public final class BackgroundTask implements Runnable {
    public final int taskId;
    public final Activity activity;

    public BackgroundTask(Activity activity, int taskId) {
        this.taskId = taskId;
        this.activity = activity;
    }

    @Override
    public final void run() {
        switch (taskId) {
            case 0: {
                MainActivity mainActivity = (MainActivity) activity;
                boolean synced = new PolicySyncManager(mainActivity).syncOnce();
                // A failed sync schedules a retry job before the result is reported, which matches
                // the retry promised in the failure toast.
                if (!synced) {
                    DeviceUtils.scheduleRemoteSyncJob(mainActivity);
                }
                mainActivity.runOnUiThread(new UiResultRunnable(mainActivity, synced, 0));
                return;
            }
            case 1: {
                MainActivity mainActivity = (MainActivity) activity;
                mainActivity.refreshStatus();
                return;
            }
            default: {
                ProvisioningActivity provisioningActivity = (ProvisioningActivity) activity;
                boolean provisioned = false;
                try {
                    // An exception counts as failure, so the provisioning screen still gets a
                    // result and closes.
                    provisioned = DeviceUtils.activateDeviceOwner(new ActivityCallback(provisioningActivity));
                } catch (Exception e) {
                }
                provisioningActivity.runOnUiThread(new UiResultRunnable(provisioningActivity, provisioned, 1));
                return;
            }
        }
    }
}
