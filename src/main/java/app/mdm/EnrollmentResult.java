/*
 * Holds three untyped slots whose meaning depends on the constructor. They carry either a checked
 * remote-install request (URL, token, ApkDescriptor) or a device-policy handle (mode 2:
 * application context, DevicePolicyManager, admin component). Other modes build a debugging-window
 * controller (context, preferences, nested mode-2 instance), and the last constructor takes a
 * timestamp, client and item list. openDebuggingWindow lifts the debugging restriction, allows
 * screen capture, records the expiry and the prior capture setting, and schedules job 4102;
 * enforceDebuggingWindowExpiry later restores both settings and cancels that job. Methods cast the
 * slots, so each works only on an instance built the matching way.
 */
package app.mdm;

import android.app.admin.DevicePolicyManager;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.UserManager;

import com.zalneza.devicemanager.DebuggingWindowJobService;
import com.zalneza.devicemanager.admin.CapressoDeviceAdminReceiver;

import java.net.URI;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.json.JSONObject;

public final class EnrollmentResult {
    public final Object context;
    public final Object store;
    public final Object admin;

    public EnrollmentResult(String downloadUrl, String token, Object descriptor) {
        this.context = downloadUrl;
        this.store = token;
        this.admin = descriptor;
    }

    // Mode 2 holds the device policy manager and admin component; any other mode holds the
    // debugging window preferences and a mode 2 instance.
    public EnrollmentResult(Context context, int mode) {
        switch (mode) {
            case 2:
                this.context = context.getApplicationContext();
                this.store = context.getSystemService(DevicePolicyManager.class);
                this.admin = CapressoDeviceAdminReceiver.componentName(context);
                break;
            default: {
                Context applicationContext = context.getApplicationContext();
                this.context = applicationContext;
                this.store = applicationContext.getSharedPreferences(DEBUGGING_WINDOW_PREFS, Context.MODE_PRIVATE);
                // The window methods reach device policy through this nested instance, because
                // this instance's store slot holds preferences.
                this.admin = new EnrollmentResult(applicationContext, 2);
                break;
            }
        }
    }

    public EnrollmentResult(Instant issuedAt, MdmClient client, ArrayList<?> items) {
        this.context = issuedAt;
        this.store = client;
        // List.copyOf makes an immutable snapshot and throws NullPointerException on a null
        // element.
        this.admin = List.copyOf(items);
    }

    /**
     * Valid only on a mode 2 instance; checks ownership for this app's own package.
     */
    public boolean isDeviceOwner() {
        return ((DevicePolicyManager) store).isDeviceOwnerApp(((Context) context).getPackageName());
    }

    public void requireDeviceOwner() {
        if (!isDeviceOwner()) throw new SecurityException("La aplicación todavía no es Device Owner");
    }

    public static EnrollmentResult parseRemoteInstallRequest(String body) {
        try {
            JSONObject payload = new JSONObject(body);
            Set<String> actualKeys = new HashSet<>();
            for (Iterator<String> keys = payload.keys(); keys.hasNext(); ) {
                actualKeys.add(keys.next());
            }
            // The key set must match exactly; the manifest is then re-serialized and run through
            // ApkDescriptor.parse.
            if (!actualKeys.equals(PolicyConfig.setOf("download_url", "download_token", "manifest"))) {
                throw new IllegalArgumentException("REMOTE_INSTALL_PAYLOAD_INVALID");
            }
            String downloadUrl = payload.getString("download_url");
            String downloadToken = payload.getString("download_token");
            URI download = URI.create(downloadUrl);
            // Pins the scheme and host case-sensitively and allows only a download path ending in
            // 36 characters of hex digits and hyphens.
            if (!"https".equals(download.getScheme())
                    || !"mdm-api-oficial-candidate.lumen.example".equals(download.getHost())
                    || download.getRawUserInfo() != null
                    || download.getRawQuery() != null
                    || download.getRawFragment() != null
                    || !download.getPath().matches(
                        "^/api/v1/device/apps/download/[0-9a-f-]{36}$")
                    || !downloadToken.matches("^ag1_[A-Za-z0-9_-]{43}$")) {
                throw new IllegalArgumentException("REMOTE_INSTALL_PAYLOAD_INVALID");
            }
            ApkDescriptor checked;
            try {
                checked = ApkDescriptor.parse(payload.getJSONObject("manifest").toString());
            } catch (Exception exception) {
                throw new IllegalArgumentException("APK_MANIFEST_INVALID");
            }
            return new EnrollmentResult(downloadUrl, downloadToken, checked);
        } catch (Exception exception) {
            if (exception instanceof IllegalArgumentException
                    && "REMOTE_INSTALL_PAYLOAD_INVALID".equals(exception.getMessage())) {
                throw (IllegalArgumentException) exception;
            }
            throw new IllegalArgumentException("REMOTE_INSTALL_PAYLOAD_INVALID");
        }
    }

    // Ventana de depuracion con vencimiento propio.
    static final int DEBUGGING_RESTRICTION_MAX_DURATION_SECONDS = 24 * 60 * 60;
    private static final String DEBUGGING_WINDOW_PREFS = "capresso_debugging_window";
    private static final String DEBUGGING_WINDOW_EXPIRES_AT = "expires_at_epoch_ms";
    private static final String DEBUGGING_WINDOW_PREVIOUS_SCREEN_CAPTURE = "screen_capture_was_disabled";

    /**
     * Accepts 300 to 86,400 seconds. The expiry is now in milliseconds plus the duration, e.g. 600
     * s gives now + 600,000 ms, and addExact throws on overflow. Nothing changes before the
     * device-owner check. Any runtime failure after the restriction is lifted restores the
     * restriction and the capture setting and clears the stored window before rethrowing.
     */
    public long openDebuggingWindow(int durationSeconds, Instant now) {
        SharedPreferences prefs = (SharedPreferences) store;
        EnrollmentResult dpc = (EnrollmentResult) admin;
        if (durationSeconds < 5 * 60
                || durationSeconds > DEBUGGING_RESTRICTION_MAX_DURATION_SECONDS
                || now == null) {
            throw new IllegalArgumentException("DEBUGGING_WINDOW_INVALID");
        }
        long expiresAt = Math.addExact(
            now.toEpochMilli(),
            durationSeconds * 1000L
        );
        // When a window is already recorded, its stored original setting is reused, so reopening
        // does not save the window's own capture-allowed state. Otherwise the live policy is read,
        // giving false when the app is not device owner.
        boolean previousScreenCaptureDisabled = prefs.contains(DEBUGGING_WINDOW_EXPIRES_AT)
            ? prefs.getBoolean(
                DEBUGGING_WINDOW_PREVIOUS_SCREEN_CAPTURE,
                true
            )
            : dpc.isDeviceOwner()
                && ((DevicePolicyManager) dpc.store).getScreenCaptureDisabled(
                    (ComponentName) dpc.admin
                );
        dpc.requireDeviceOwner();
        ComponentName admin = (ComponentName) dpc.admin;
        DevicePolicyManager policy = (DevicePolicyManager) dpc.store;
        policy.clearUserRestriction(admin, UserManager.DISALLOW_DEBUGGING_FEATURES);
        try {
            dpc.requireDeviceOwner();
            policy.setScreenCaptureDisabled(admin, false);
            // commit writes synchronously and returns false on failure; that false is turned into
            // an exception so the rollback runs.
            if (!prefs.edit()
                    .putLong(DEBUGGING_WINDOW_EXPIRES_AT, expiresAt)
                    .putBoolean(DEBUGGING_WINDOW_PREVIOUS_SCREEN_CAPTURE,
                        previousScreenCaptureDisabled)
                    .commit()) {
                throw new IllegalStateException("DEBUGGING_WINDOW_STORE_FAILED");
            }
            scheduleWindowExpiry(expiresAt, System.currentTimeMillis());
            return expiresAt;
        } catch (RuntimeException exception) {
            dpc.requireDeviceOwner();
            policy.addUserRestriction(admin, UserManager.DISALLOW_DEBUGGING_FEATURES);
            dpc.requireDeviceOwner();
            policy.setScreenCaptureDisabled(admin, previousScreenCaptureDisabled);
            prefs.edit().clear().commit();
            throw exception;
        }
    }

    /**
     * Does nothing unless the app is device owner. A future expiry re-arms the job for the
     * remaining time. An expired or absent expiry, read as 0, reapplies the debugging restriction,
     * restores screen capture only when a window was recorded, clears the preferences and cancels
     * job 4102.
     */
    public void enforceDebuggingWindowExpiry() {
        SharedPreferences prefs = (SharedPreferences) store;
        EnrollmentResult dpc = (EnrollmentResult) admin;
        if (!dpc.isDeviceOwner()) {
            return;
        }
        ComponentName admin = (ComponentName) dpc.admin;
        DevicePolicyManager policy = (DevicePolicyManager) dpc.store;
        long expiresAt = prefs.getLong(DEBUGGING_WINDOW_EXPIRES_AT, 0L);
        long now = System.currentTimeMillis();
        if (expiresAt > now) {
            scheduleWindowExpiry(expiresAt, now);
            return;
        }
        if (dpc.isDeviceOwner()) {
            boolean hasWindow = prefs.contains(DEBUGGING_WINDOW_EXPIRES_AT);
            boolean previousScreenCaptureDisabled = prefs.getBoolean(
                DEBUGGING_WINDOW_PREVIOUS_SCREEN_CAPTURE,
                true
            );
            dpc.requireDeviceOwner();
            policy.addUserRestriction(admin, UserManager.DISALLOW_DEBUGGING_FEATURES);
            if (hasWindow) {
                dpc.requireDeviceOwner();
                policy.setScreenCaptureDisabled(admin, previousScreenCaptureDisabled);
            }
            prefs.edit().clear().commit();
            ((Context) context).getSystemService(JobScheduler.class)
                .cancel(4102);
        }
    }

    public void scheduleWindowExpiry(long expiresAt, long now) {
        // Never less than 1 s, so a past expiry still runs soon; e.g. expiresAt 5,000 ms behind
        // now gives 1,000 ms. The deadline allows 60 s more, the job is persisted, and the shared
        // ID 4102 replaces any pending expiry job.
        long delay = Math.max(1_000L, expiresAt - now);
        JobInfo job = new JobInfo.Builder(
            4102,
            new ComponentName((Context) context, DebuggingWindowJobService.class)
        )
            .setMinimumLatency(delay)
            .setOverrideDeadline(delay + 60_000L)
            .setPersisted(true)
            .build();
        // A refused schedule throws; inside openDebuggingWindow this triggers the rollback.
        if (((Context) context)
            .getSystemService(JobScheduler.class)
            .schedule(job) != JobScheduler.RESULT_SUCCESS) {
            throw new IllegalStateException("DEBUGGING_WINDOW_SCHEDULE_FAILED");
        }
    }
}
