/*
 * Applies and checks device-owner policy through DevicePolicyManager under the admin component,
 * and manages a reset-password token for lock-screen recovery. apply writes the lock task
 * allowlist, the screen-capture flag, a managed app's restrictions and a low complexity floor.
 * isCompliant re-reads those same settings against what apply would write, so the two must change
 * together. Recovery keeps its token Base64-encoded in its own preferences file.
 */
package app.mdm;

import android.app.ActivityManager;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;

import com.zalneza.devicemanager.admin.CapressoDeviceAdminReceiver;

import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * Device-owner checks; mode 0 is the kiosk (lock task mode and the signed policy's device
 * settings), mode 1 is lock-screen recovery through a reset-password token.
 */
public final class LockChecker {
    private static final String OUTLOOK_PACKAGE = "com.microsoft.office.outlook";
    private static final String RECOVERY_PREFS = "capresso_screen_lock_recovery";

    public final int mode;
    public final Context context;
    public final DevicePolicyManager policyManager;
    public final ComponentName adminComponent;

    public LockChecker(Context context, int mode) {
        this.mode = mode;
        this.context = context.getApplicationContext();
        this.policyManager = context.getSystemService(DevicePolicyManager.class);
        this.adminComponent = CapressoDeviceAdminReceiver.componentName(context);
    }

    private boolean isDeviceOwner() {
        return policyManager.isDeviceOwnerApp(context.getPackageName());
    }

    // Mode 0: kiosk.

    public boolean isKioskActive() {
        // Both the locked and the pinned lock task states count as active; only
        // LOCK_TASK_MODE_NONE does not.
        return context.getSystemService(ActivityManager.class).getLockTaskModeState()
                != ActivityManager.LOCK_TASK_MODE_NONE;
    }

    public boolean isKioskReady() {
        // Readiness also needs this package in the lock task allowlist, which apply adds only for
        // an enabled policy.
        return isDeviceOwner() && policyManager.isLockTaskPermitted(context.getPackageName());
    }

    /**
     * This app plus the policy's packages when the kiosk is enabled, none when it is not.
     */
    private Set<String> lockTaskPackages(PolicyConfig policy) {
        // Insertion order puts this app first, but isCompliant compares as sets, so order never
        // matters.
        Set<String> packages = new LinkedHashSet<>();
        // A disabled policy yields an empty set, so apply clears the allowlist.
        if (policy.enabled) {
            packages.add(context.getPackageName());
            packages.addAll(Arrays.asList(policy.allowedPackages));
        }
        return packages;
    }

    private static Bundle outlookRestrictions(String account) {
        Bundle restrictions = new Bundle();
        for (Map.Entry<String, String> entry : DeviceUtils.outlookManagedConfig(account).entrySet()) {
            restrictions.putString(entry.getKey(), entry.getValue());
        }
        return restrictions;
    }

    public void apply(PolicyConfig policy) {
        if (!isDeviceOwner()) {
            throw new SecurityException("La aplicación todavía no es Device Owner");
        }
        policyManager.setLockTaskPackages(adminComponent, lockTaskPackages(policy).toArray(new String[0]));
        policyManager.setScreenCaptureDisabled(adminComponent, policy.secure);
        // A null account leaves any earlier restrictions for that package in place rather than
        // clearing them.
        if (policy.account != null) {
            policyManager.setApplicationRestrictions(adminComponent, OUTLOOK_PACKAGE,
                    outlookRestrictions(policy.account));
        }
        // Complexity is set only for the value low and only on Android 12 and later; any other
        // case leaves the requirement unchanged.
        if ("low".equals(policy.minimumPasswordComplexity) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            policyManager.setRequiredPasswordComplexity(DevicePolicyManager.PASSWORD_COMPLEXITY_LOW);
        }
    }

    /**
     * True when the device holds what apply sets for this policy.
     */
    public boolean isCompliant(PolicyConfig policy) {
        // Example: an enabled policy allowing a and b passes this test when the device allowlist
        // holds b, a and this app, in any order.
        if (!isDeviceOwner()
                || !new HashSet<>(Arrays.asList(policyManager.getLockTaskPackages(adminComponent)))
                        .equals(lockTaskPackages(policy))
                || policyManager.getScreenCaptureDisabled(adminComponent) != policy.secure) {
            return false;
        }
        if (policy.account != null) {
            Bundle current = policyManager.getApplicationRestrictions(adminComponent, OUTLOOK_PACKAGE);
            Bundle wanted = outlookRestrictions(policy.account);
            for (String key : wanted.keySet()) {
                // Only the keys apply would write are compared. Extra keys on the device do not
                // break compliance, while a missing key reads as null and fails.
                if (!wanted.getString(key).equals(current.getString(key))) {
                    return false;
                }
            }
        }
        // This passes in the same cases where apply skips the complexity setting. Otherwise, any
        // complexity stricter than low also counts as compliant.
        return !"low".equals(policy.minimumPasswordComplexity) || Build.VERSION.SDK_INT < Build.VERSION_CODES.S
                || policyManager.getRequiredPasswordComplexity()
                        >= DevicePolicyManager.PASSWORD_COMPLEXITY_LOW;
    }

    // Mode 1: lock-screen recovery.

    private SharedPreferences recoveryPrefs() {
        return context.getSharedPreferences(RECOVERY_PREFS, Context.MODE_PRIVATE);
    }

    /**
     * The stored reset-password token, or null when none was prepared.
     */
    public byte[] loadResetToken() {
        String stored = recoveryPrefs().getString("reset_token", null);
        return stored == null ? null : Base64.getDecoder().decode(stored);
    }

    /**
     * Makes a random reset-password token and hands it to Android, once; Android activates it
     * after the user confirms the screen lock.
     */
    public void prepareRecovery() {
        // An existing stored token makes the call a no-op, so repeated calls keep one token.
        if (loadResetToken() != null) {
            return;
        }
        byte[] token = new byte[32];
        new SecureRandom().nextBytes(token);
        // Android gets the token before it is stored, so a refused token is never saved. If the
        // save then fails, the next call makes a new token.
        if (!policyManager.setResetPasswordToken(adminComponent, token)) {
            throw new SecurityException("Android rechazó el token de recuperación");
        }
        if (!recoveryPrefs().edit().putString("reset_token", Base64.getEncoder().encodeToString(token)).commit()) {
            throw new IllegalStateException("No se pudo guardar el token de recuperación");
        }
    }

    public FlagHolder getRecoveryStatus() {
        // Both are needed: with no stored token, or with one that Android has not activated, this
        // reports false.
        return new FlagHolder(loadResetToken() != null
                && policyManager.isResetPasswordTokenActive(adminComponent));
    }
}
