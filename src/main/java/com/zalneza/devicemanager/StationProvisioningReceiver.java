/*
 * Answers explicit station broadcasts that enroll the device, report status, trust a policy
 * signer, start a sync or turn off debugging. Each request must carry one of five known actions
 * and arrives only while the app is Device Owner; the reply is a status string in the broadcast
 * result. Enrollment state is read from the "capresso_device_registration" preferences, where an
 * active device has a well-formed UUID device_id and device_status "activo". The enroll path
 * checks the installed APK's version, full-file SHA-256 and single signer certificate against the
 * extras, then stores the token and station binding in "capresso_pending_provisioning" and opens
 * MainActivity.
 */
package com.zalneza.devicemanager;

import app.mdm.DevicePolicyController;
import app.mdm.KioskStore;
import app.mdm.SyncResultTask;

import android.app.Activity;
import android.app.admin.DevicePolicyManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.UserManager;

import com.zalneza.devicemanager.admin.CapressoDeviceAdminReceiver;

import java.io.FileInputStream;
import java.io.InputStream;
import java.security.MessageDigest;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** Receptor explícito para enrolamiento/auditoría de equipo conducidos por ADB. */
public final class StationProvisioningReceiver extends BroadcastReceiver {
    private static final String ACTION_ENROLL = "com.zalneza.devicemanager.action.STATION_ENROLL";
    private static final String ACTION_STATUS = "com.zalneza.devicemanager.action.STATION_STATUS";
    private static final String ACTION_TRUST_POLICY_SIGNER =
            "com.zalneza.devicemanager.action.STATION_TRUST_POLICY_SIGNER";
    private static final String ACTION_SYNC = "com.zalneza.devicemanager.action.STATION_SYNC";
    private static final String ACTION_FINALIZE_ADB = "com.zalneza.devicemanager.action.STATION_FINALIZE_ADB";

    /**
     * Most branches send one status string through finishWithMessage and return at once; the sync
     * branch instead hands its PendingResult to SyncResultTask.
     */
    @Override public final void onReceive(Context context, Intent intent) {
        // A null intent gives a null action, which matches no constant and is rejected.
        String action = intent == null ? null : intent.getAction();
        if (!ACTION_ENROLL.equals(action) && !ACTION_STATUS.equals(action)
                && !ACTION_TRUST_POLICY_SIGNER.equals(action)
                && !ACTION_SYNC.equals(action) && !ACTION_FINALIZE_ADB.equals(action)) {
            finishWithMessage("ACTION_REJECTED"); return;
        }
        Context appContext = context.getApplicationContext();
        DevicePolicyManager dpm = context.getSystemService(DevicePolicyManager.class);
        ComponentName admin = CapressoDeviceAdminReceiver.componentName(context);
        // The Device Owner check runs before every action, including the read-only status query.
        if (!dpm.isDeviceOwnerApp(appContext.getPackageName())) {
            finishWithMessage("DEVICE_OWNER_REQUIRED"); return;
        }
        SharedPreferences enrollment = context.getApplicationContext().getSharedPreferences("capresso_device_registration", Context.MODE_PRIVATE);
        if (ACTION_TRUST_POLICY_SIGNER.equals(action)) {
            boolean enrolled = isValidUuid(enrollment.getString("device_id", null))
                    && "activo".equals(enrollment.getString("device_status", null));
            if (!enrolled) { finishWithMessage("ACTIVE_ENROLLMENT_REQUIRED"); return; }
            try {
                // SecurityException is caught before the general Exception so a signer conflict
                // gets its own code; any other failure reports POLICY_SIGNER_REJECTED.
                new DevicePolicyController(context, 3).saveTrustedSigner(
                        intent.getStringExtra("capresso_policy_key_id"),
                        intent.getStringExtra("capresso_policy_public_spki"));
                finishWithMessage("POLICY_SIGNER_TRUSTED");
            } catch (SecurityException conflict) {
                finishWithMessage("POLICY_SIGNER_CONFLICT");
            } catch (Exception rejected) {
                finishWithMessage("POLICY_SIGNER_REJECTED");
            }
            return;
        }
        if (ACTION_SYNC.equals(action)) {
            if (!isValidUuid(enrollment.getString("device_id", null))
                    || !"activo".equals(enrollment.getString("device_status", null))) {
                finishWithMessage("ACTIVE_ENROLLMENT_REQUIRED"); return;
            }
            // goAsync keeps the broadcast open after onReceive returns; the PendingResult and the
            // single-thread executor both pass to the task, which must finish the result itself.
            PendingResult result = goAsync();
            ExecutorService worker = Executors.newSingleThreadExecutor();
            worker.execute(new SyncResultTask(context, result, worker));
            return;
        }
        if (ACTION_STATUS.equals(action)) {
            String deviceId = enrollment.getString("device_id", null);
            boolean enrolled = isValidUuid(deviceId)
                    && "activo".equals(enrollment.getString("device_status", null));
            SharedPreferences pending = context.getApplicationContext()
                    .getSharedPreferences("capresso_pending_provisioning", Context.MODE_PRIVATE);
            String failure = pending.getString("last_failure_code", null);
            // A stored failure code is reported only if it is one uppercase letter followed by 2
            // to 99 uppercase letters, digits or underscores: "NETWORK_TIMEOUT" gives
            // "NOT_ENROLLED|NETWORK_TIMEOUT", while "timeout" gives plain "NOT_ENROLLED".
            if (failure == null || !failure.matches("^[A-Z][A-Z0-9_]{2,99}$")) failure = null;
            finishWithMessage(enrolled ? "ENROLLED_ACTIVE|" + deviceId
                    : failure == null ? "NOT_ENROLLED" : "NOT_ENROLLED|" + failure);
            return;
        }
        if (ACTION_FINALIZE_ADB.equals(action)) {
            if (!isValidUuid(enrollment.getString("device_id", null))
                    || !"activo".equals(enrollment.getString("device_status", null))) {
                finishWithMessage("ACTIVE_ENROLLMENT_REQUIRED"); return;
            }
            if (!dpm.isDeviceOwnerApp(appContext.getPackageName())) throw new SecurityException(
                    "La aplicación todavía no es Device Owner");
            // Se añade la restricción tras validar Device Owner y el enrolamiento activo.
            dpm.addUserRestriction(admin, UserManager.DISALLOW_DEBUGGING_FEATURES);
            // Success is judged by reading the restrictions back, not by the add call returning
            // without error.
            boolean applied = dpm.isDeviceOwnerApp(appContext.getPackageName()) && dpm.getUserRestrictions(admin)
                    .getBoolean(UserManager.DISALLOW_DEBUGGING_FEATURES, false);
            finishWithMessage(applied ? "DEBUGGING_RESTRICTION_APPLIED"
                    : "DEBUGGING_RESTRICTION_NOT_APPLIED");
            return;
        }
        // Only the enroll action reaches here; any valid device_id, whatever its status, stops
        // enrollment with ALREADY_ENROLLED.
        String deviceId = enrollment.getString("device_id", null);
        if (isValidUuid(deviceId)) { finishWithMessage("ALREADY_ENROLLED"); return; }

        // Se verifica el paquete, la versión, el hash completo del APK instalado y la firma de su
        // signer antes de aceptar el token de enrolamiento por broadcast ADB.
        String artifactSha256 = intent.getStringExtra("capresso_artifact_sha256");
        String expectedPackage = intent.getStringExtra("capresso_package_name");
        long expectedVersion = intent.getLongExtra("capresso_version_code", 0L);
        String expectedSigner = intent.getStringExtra("capresso_signing_cert_sha256");
        // The package must be this app's own. A missing version extra defaults to 0 and fails the
        // version check, and both hashes must be exactly 64 hex digits in either case.
        if (!context.getPackageName().equals(expectedPackage) || expectedVersion < 1L
                || artifactSha256 == null || !artifactSha256.matches("^[0-9a-fA-F]{64}$")
                || expectedSigner == null || !expectedSigner.matches("^[0-9a-fA-F]{64}$")) {
            finishWithMessage("INSTALLED_ARTIFACT_REJECTED"); return;
        }
        try {
            // From API 28 the signing-certificates flag fills signingInfo; older releases fill
            // signatures instead.
            int signerFlag = android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.P
                    ? PackageManager.GET_SIGNING_CERTIFICATES : PackageManager.GET_SIGNATURES;
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), signerFlag);
            // On API 28 and later the long version code includes the major version; older releases
            // expose only the int versionCode.
            long installedVersion = android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.P
                    ? info.getLongVersionCode() : info.versionCode;
            if (installedVersion != expectedVersion) { finishWithMessage("INSTALLED_ARTIFACT_REJECTED"); return; }
            MessageDigest artifactDigest = MessageDigest.getInstance("SHA-256");
            // The whole base APK at sourceDir is hashed in 16 KiB chunks; read returns -1 at end
            // of file, which ends the loop.
            try (InputStream input = new FileInputStream(context.getApplicationInfo().sourceDir)) {
                byte[] buffer = new byte[16384];
                for (int read; (read = input.read(buffer)) >= 0; ) artifactDigest.update(buffer, 0, read);
            }
            // The comparison ignores case because toHex emits lowercase digits while the extra may
            // be uppercase.
            if (!artifactSha256.equalsIgnoreCase(toHex(artifactDigest.digest()))) {
                finishWithMessage("INSTALLED_ARTIFACT_REJECTED"); return;
            }
            Signature[] signers;
            // signingInfo can be null even on API 28 and later, so the code falls back to the
            // signatures array in that case.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.P && info.signingInfo != null) {
                signers = info.signingInfo.getApkContentsSigners();
            } else {
                signers = info.signatures;
            }
            // Exactly one signer is accepted; zero signers, a null array or several signers all
            // count as a mismatch. The hash covers the certificate's encoded bytes.
            boolean signerMatches = signers != null && signers.length == 1 && expectedSigner.equalsIgnoreCase(
                    toHex(MessageDigest.getInstance("SHA-256").digest(signers[0].toByteArray())));
            if (!signerMatches) { finishWithMessage("INSTALLED_ARTIFACT_REJECTED"); return; }
        } catch (Exception tampered) {
            finishWithMessage("INSTALLED_ARTIFACT_REJECTED"); return;
        }

        // El token se guarda en las preferencias de aprovisionamiento pendiente.
        String pairingToken = intent.getStringExtra("capresso_enrollment_token");
        SharedPreferences pending = context.getApplicationContext()
                .getSharedPreferences("capresso_pending_provisioning", Context.MODE_PRIVATE);
        String stationOrderId = intent.getStringExtra("capresso_station_order_id");
        String stationSerialSha256 = intent.getStringExtra("capresso_station_serial_sha256");
        String stationProfileCode = intent.getStringExtra("capresso_station_profile_code");
        String stationId = intent.getStringExtra("capresso_station_id");
        // The conditions short-circuit, so nothing is written unless the token is "ce1_" plus 43
        // URL-safe base64 characters (47 in all) and the station binding validates. commit()
        // writes synchronously and returns false on failure, which gives TOKEN_REJECTED. The hex
        // fields are stored in lowercase, and last_failure_code is removed so a later status query
        // stops reporting an old failure.
        boolean saved = pairingToken != null && pairingToken.matches("^ce1_[A-Za-z0-9_-]{43}$")
                && KioskStore.isValidStationBinding(stationOrderId, stationSerialSha256,
                stationProfileCode, stationId, artifactSha256, expectedPackage, expectedVersion, expectedSigner)
                && pending.edit().putString("capresso_enrollment_token", pairingToken)
                .putString("method", "STATION_ADB")
                .putString("station_order_id", stationOrderId.toLowerCase(java.util.Locale.ROOT))
                .putString("station_serial_sha256", stationSerialSha256.toLowerCase(java.util.Locale.ROOT))
                .putString("station_profile_code", stationProfileCode)
                .putString("station_id", stationId)
                .putString("artifact_sha256", artifactSha256.toLowerCase(java.util.Locale.ROOT))
                .putString("package_name", expectedPackage)
                .putLong("version_code", expectedVersion)
                .putString("signing_cert_sha256", expectedSigner.toLowerCase(java.util.Locale.ROOT))
                .remove("last_failure_code")
                .putLong("saved_at", System.currentTimeMillis()).commit();
        if (!saved) { finishWithMessage("TOKEN_REJECTED"); return; }
        finishWithMessage("TOKEN_ACCEPTED");
        // Starting an activity from a receiver context needs FLAG_ACTIVITY_NEW_TASK, and
        // SINGLE_TOP reuses MainActivity if it is already on top; the ENROLL action marks this
        // launch.
        context.startActivity(new Intent(context, MainActivity.class).setAction(ACTION_ENROLL)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP));
    }

    /**
     * The result code is always RESULT_OK, so callers must read the outcome from the data string.
     */
    public final void finishWithMessage(String message) {
        setResultCode(Activity.RESULT_OK);
        setResultData(message);
    }

    /**
     * UUID.fromString also accepts short forms such as "1-1-1-1-1", so the round-trip comparison
     * is what forces the canonical 36-character form; uppercase input still passes. For example,
     * "123e4567-e89b-12d3-a456-426614174000" passes with version 1 and variant 2.
     */
    public static boolean isValidUuid(String value) {
        if (value == null) return false;
        try {
            UUID id = UUID.fromString(value);
            return id.toString().equalsIgnoreCase(value)
                    && id.variant() == 2 && id.version() >= 1 && id.version() <= 5;
        } catch (IllegalArgumentException invalid) {
            return false;
        }
    }

    /**
     * Each byte becomes two lowercase hex digits, and masking with 0xff stops sign extension, so
     * byte -1 becomes "ff". A 32-byte SHA-256 digest gives the 64 characters the hash checks above
     * expect.
     */
    public static String toHex(byte[] value) {
        StringBuilder out = new StringBuilder(value.length * 2);
        for (byte octet : value) out.append(String.format(java.util.Locale.ROOT, "%02x", octet & 0xff));
        return out.toString();
    }
}
