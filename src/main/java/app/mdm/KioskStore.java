package app.mdm;

import android.app.admin.DevicePolicyManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.PersistableBundle;

import com.zalneza.devicemanager.StationProvisioningReceiver;

import java.security.SecureRandom;
import java.util.UUID;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shared preferences holder; the mode picks the file: 0 remote command results, 1 device
 * registration, 2 emergency recovery audit, 3 pending provisioning, 4 one-shot kiosk command,
 * 5 remote sync status.
 */
public final class KioskStore {
    /**
     * Guards reads and writes that must not interleave across threads.
     */
    public static final Object LOCK = new Object();
    private static final String[] PREFS_NAMES = {
            "capresso_remote_command_results",
            "capresso_device_registration",
            "capresso_emergency_recovery_audit",
            "capresso_pending_provisioning",
            "capresso_remote_kiosk",
            "capresso_remote_sync_status",
    };
    static final Pattern TOKEN_PATTERN = Pattern.compile("^ce1_[A-Za-z0-9_-]{43}$");
    private static final String SHA256_HEX = "^[0-9a-fA-F]{64}$";
    private static final String SHORT_CODE = "^[A-Za-z0-9._-]{1,64}$";

    public final int mode;
    public final SharedPreferences prefs;

    public KioskStore(Context context, int mode) {
        this.mode = mode;
        this.prefs = context.getApplicationContext()
                .getSharedPreferences(PREFS_NAMES[mode], Context.MODE_PRIVATE);
    }

    // Mode 0: remote command results, one JSON record per command id.

    public CommandRecord findCommand(String commandId) throws JSONException {
        String stored = prefs.getString(commandId, null);
        if (stored == null) {
            return null;
        }
        JSONObject record = new JSONObject(stored);
        return new CommandRecord(record.getInt("sequence"), record.getString("result"),
                record.getString("detail"));
    }

    public void recordResult(String commandId, int sequence, String result, String detail,
            long recordedAtEpochSecond) throws JSONException {
        String record = new JSONObject().put("sequence", sequence).put("result", result)
                .put("detail", detail).put("recorded_at", recordedAtEpochSecond).toString();
        if (!prefs.edit().putString(commandId, record).commit()) {
            throw new IllegalStateException("No se pudo guardar el resultado del comando");
        }
    }

    // Mode 1: device registration.

    /**
     * The stored MDM device id, or null when none is stored or it is not a canonical UUID.
     */
    public String getMdmDeviceId() {
        String deviceId = prefs.getString("device_id", null);
        return StationProvisioningReceiver.isValidUuid(deviceId) ? deviceId : null;
    }

    /**
     * A random UUID made on first use and kept; enrolment sends it as the app's id.
     */
    public String getRandomUid() {
        synchronized (LOCK) {
            String uid = prefs.getString("app_uid", null);
            if (uid == null) {
                uid = UUID.randomUUID().toString();
                if (!prefs.edit().putString("app_uid", uid).commit()) {
                    throw new IllegalStateException("No se pudo guardar el UID de la app");
                }
            }
            return uid;
        }
    }

    public void saveDevice(String deviceId, String status) {
        if (!prefs.edit().putString("device_id", deviceId).putString("device_status", status).commit()) {
            throw new IllegalStateException("No se pudo guardar el registro MDM");
        }
    }

    // Mode 2: emergency recovery audit.

    /**
     * The recorded physical recovery (request id, use time in ms, reason hash), or null when none
     * is recorded or it was already uploaded.
     */
    public ExpiringToken loadRecoveryToken() {
        String requestId = prefs.getString("request_id", null);
        long usedAt = prefs.getLong("used_at", 0L);
        if (requestId == null || usedAt <= 0L || prefs.getLong("uploaded_at", 0L) > 0L) {
            return null;
        }
        return new ExpiringToken(requestId, usedAt, prefs.getString("reason_sha256", null));
    }

    // Mode 3: pending provisioning.

    public String getEnrollmentToken() {
        String token = prefs.getString("capresso_enrollment_token", null);
        return token != null && TOKEN_PATTERN.matcher(token).matches() ? token : null;
    }

    /**
     * The station binding that enrolment sends, or null unless the token came from the ADB
     * station.
     */
    public JSONObject readStationContext() throws JSONException {
        if (!"STATION_ADB".equals(prefs.getString("method", null))) {
            return null;
        }
        String orderId = prefs.getString("station_order_id", null);
        String serialSha256 = prefs.getString("station_serial_sha256", null);
        String profileCode = prefs.getString("station_profile_code", null);
        String stationId = prefs.getString("station_id", null);
        String artifactSha256 = prefs.getString("artifact_sha256", null);
        String packageName = prefs.getString("package_name", null);
        long versionCode = prefs.getLong("version_code", 0L);
        String signerSha256 = prefs.getString("signing_cert_sha256", null);
        if (orderId == null || serialSha256 == null || profileCode == null || stationId == null
                || artifactSha256 == null || packageName == null || signerSha256 == null) {
            throw new IllegalStateException("Contexto de estación no disponible");
        }
        if (!isValidStationBinding(orderId, serialSha256, profileCode, stationId, artifactSha256,
                packageName, versionCode, signerSha256)) {
            throw new SecurityException("Identidad de artefacto no vinculada");
        }
        return new JSONObject()
                .put("station_order_id", orderId)
                .put("station_serial_sha256", serialSha256)
                .put("station_profile_code", profileCode)
                .put("station_id", stationId)
                .put("artifact_sha256", artifactSha256)
                .put("package_name", packageName)
                .put("version_code", versionCode)
                .put("signing_cert_sha256", signerSha256);
    }

    /**
     * Keeps the enrolment token that QR provisioning put in the admin extras bundle.
     */
    public void handleProvisioning(Intent intent) {
        PersistableBundle extras = intent == null ? null
                : intent.getParcelableExtra(DevicePolicyManager.EXTRA_PROVISIONING_ADMIN_EXTRAS_BUNDLE);
        String token = extras == null ? null : extras.getString("capresso_enrollment_token");
        if (token != null && TOKEN_PATTERN.matcher(token).matches()) {
            prefs.edit().clear()
                    .putString("capresso_enrollment_token", token)
                    .putString("method", "QR")
                    .putLong("saved_at", System.currentTimeMillis())
                    .commit();
        }
    }

    /**
     * Format checks of a station binding: order id a UUID, digests 64 hex digits, short codes,
     * a package name, a version of at least 1, nothing null.
     */
    public static boolean isValidStationBinding(String orderId, String serialSha256,
            String profileCode, String stationId, String artifactSha256, String packageName,
            long versionCode, String signerSha256) {
        return StationProvisioningReceiver.isValidUuid(orderId)
                && serialSha256 != null && serialSha256.matches(SHA256_HEX)
                && profileCode != null && profileCode.matches(SHORT_CODE)
                && stationId != null && stationId.matches(SHORT_CODE)
                && artifactSha256 != null && artifactSha256.matches(SHA256_HEX)
                && packageName != null && ApkDescriptor.PACKAGE_NAME_PATTERN.matcher(packageName).matches()
                && versionCode >= 1L
                && signerSha256 != null && signerSha256.matches(SHA256_HEX);
    }

    // Mode 4: one-shot kiosk command for MainActivity.handleRemoteCommand.

    public String createToken(String action) {
        byte[] random = new byte[32];
        new SecureRandom().nextBytes(random);
        String token = MdmClient.encode(random);
        if (!prefs.edit().clear().putString("token", token).putString("action", action)
                .putLong("issued_at", System.currentTimeMillis()).commit()) {
            throw new IllegalStateException("No se pudo guardar el comando de kiosco");
        }
        return token;
    }
}
