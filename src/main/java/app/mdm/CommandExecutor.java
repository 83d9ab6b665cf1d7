/*
 * Builds, from one application context, the policy manager, both LockChecker modes, a registration
 * store and other helpers that remote commands use, and starts kiosk actions in MainActivity. A
 * kiosk action is stored with a one-shot token in the kiosk command preferences, and only the
 * token travels in the intent.
 */
package app.mdm;

import android.app.admin.DevicePolicyManager;
import android.content.Context;
import android.content.Intent;

import com.zalneza.devicemanager.MainActivity;

/**
 * What PolicySyncManager's remote commands act through.
 */
public final class CommandExecutor {
    public final Context context;
    public final DevicePolicyManager devicePolicyManager;
    public final LockChecker screenLockController;
    public final LockChecker kioskController;
    public final DevicePolicyController envelopeStore;
    public final EnrollmentResult debugSessions;
    public final KioskStore registration;

    public CommandExecutor(Context context) {
        this.context = context.getApplicationContext();
        this.devicePolicyManager = context.getSystemService(DevicePolicyManager.class);
        this.screenLockController = new LockChecker(context, 1);
        this.kioskController = new LockChecker(context, 0);
        this.envelopeStore = new DevicePolicyController(context, 3);
        this.debugSessions = new EnrollmentResult(context, 0);
        this.registration = new KioskStore(context, 1);
    }

    public String deviceId() {
        return registration.getMdmDeviceId();
    }

    /**
     * Hands the action to MainActivity with a fresh one-shot token from the authorization store,
     * passed as an extra on the kiosk launch intent.
     */
    public void startKioskAction(String action) {
        // createToken clears the store before writing, so a newer action replaces any token not
        // yet consumed.
        String token = new KioskStore(context, 4).createToken(action);
        // NEW_TASK is needed to start an activity from the application context; CLEAR_TOP with
        // SINGLE_TOP reuses a running MainActivity instead of stacking another one.
        context.startActivity(new Intent(context, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP)
                .putExtra("capresso_internal_kiosk_token", token));
    }
}
