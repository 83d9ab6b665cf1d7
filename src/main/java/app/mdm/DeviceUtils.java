/*
 * Static helpers for a device-owner client: policy activation after enrollment, job scheduling,
 * recovery PIN parsing, signed APK download, request signing and staged rollout selection.
 * downloadApk checks its inputs and calls buildSignedHeaders to sign a bodyless GET with a key
 * held in the Android keystore. It then compares the response headers with an ApkDescriptor,
 * streams the body into a temporary cache file and hands that file to DevicePolicyController for
 * installation. isInRollout uses the same descriptor to decide whether a device should receive a
 * release. Both scheduling methods use fixed job IDs, so calling one again replaces its pending
 * job.
 */
package app.mdm;

import android.app.admin.DevicePolicyManager;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;

import com.zalneza.devicemanager.RemoteSyncJobService;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.security.spec.InvalidKeySpecException;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class DeviceUtils {

    /**
     * Builds managed app configuration for a mail client: three keys carry the email address and
     * one fixes the account type, and insertion order is kept. A null email yields an empty map,
     * not null.
     */
    public static LinkedHashMap<String, String> outlookManagedConfig(String employeeEmail) {
        LinkedHashMap<String, String> config = new LinkedHashMap<>();
        if (employeeEmail == null) return config;
        config.put("com.microsoft.intune.mam.AllowedAccountUPNs", employeeEmail);
        config.put("com.microsoft.outlook.EmailProfile.EmailAddress", employeeEmail);
        config.put("com.microsoft.outlook.EmailProfile.EmailUPN", employeeEmail);
        config.put("com.microsoft.outlook.EmailProfile.AccountType", "ModernAuth");
        return config;
    }

    /**
     * Queues the persisted job under ID 4100. It runs no sooner than 60 s and no later than 90 s
     * after scheduling, on any network, and retries back off exponentially from 30 s.
     */
    public static void scheduleSyncJob(Context context) {
        JobScheduler scheduler = context.getSystemService(JobScheduler.class);
        ComponentName service = new ComponentName(context, RemoteSyncJobService.class);
        JobInfo job = new JobInfo.Builder(4100, service)
                .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                .setMinimumLatency(60 * 1000)
                .setOverrideDeadline(90 * 1000)
                .setPersisted(true)
                .setBackoffCriteria(30 * 1000, JobInfo.BACKOFF_POLICY_EXPONENTIAL)
                .build();
        scheduler.schedule(job);
    }

    /**
     * Returns true only when the app is device owner, the device is confirmed active and the
     * screen-capture policy is in force. It returns false in the not-ready cases and throws
     * SecurityException on a rejected enrollment. When no active device is stored, it first
     * enrolls with the stored token, then sets the organization name and support texts and
     * disables screen capture.
     */
    public static boolean activateDeviceOwner(ActivityCallback callback) throws EnrollmentException, IOException,
            InvalidAlgorithmParameterException, InvalidKeyException, KeyStoreException, NoSuchAlgorithmException,
            NoSuchProviderException, SignatureException, UnrecoverableKeyException, CertificateException,
            InvalidKeySpecException, JSONException {
        EnrollmentResult dpc = callback.result;
        KioskStore store = callback.store;

        if (!dpc.isDeviceOwner()) {
            return false;
        }
        if (!callback.hasActiveDevice()) {
            if (store.getEnrollmentToken() == null) return false;
            KioskStore registration = callback.registration;
            String token = store.getEnrollmentToken();
            if (token == null) {
                throw new SecurityException("Token de enrolamiento no disponible");
            }
            // The backend must confirm an active device with a valid UUID before policies are applied.
            EnrollmentResult enrollment = callback.backend.enroll(token, "QR", registration.getRandomUid(), callback.identityKey, null);
            String status = (String) enrollment.store;
            String deviceId = (String) enrollment.context;
            boolean validDeviceId;
            if (deviceId != null) {
                try {
                    // Accepts only the canonical form. UUID.fromString also parses short groups
                    // such as 1-2-3-4-5, but its toString then differs, so such an ID fails;
                    // letter case is ignored.
                    validDeviceId = UUID.fromString(deviceId).toString().equalsIgnoreCase(deviceId);
                } catch (IllegalArgumentException exception) {
                    validDeviceId = false;
                }
            } else {
                validDeviceId = false;
            }
            if (!validDeviceId || !"activo".equals(status)) {
                throw new SecurityException("El backend no confirmo un dispositivo activo");
            }
            registration.saveDevice(deviceId, status);
            // Re-reads the saved state, so a save that does not make the device count as active
            // ends here with false before any policy is set.
            if (!callback.hasActiveDevice()) return false;
        }
        dpc.requireDeviceOwner();
        ComponentName admin = (ComponentName) dpc.admin;
        DevicePolicyManager policy = (DevicePolicyManager) dpc.store;
        policy.setOrganizationName(admin, "Lumen");
        policy.setShortSupportMessage(admin, "Dispositivo corporativo Lumen - laboratorio DEV");
        policy.setLongSupportMessage(admin,
                "Dispositivo administrado por Lumen en laboratorio DEV. Contacte a TI para soporte.");
        policy.setScreenCaptureDisabled(admin, true);
        // Confirms ownership, activation and the screen-capture setting after the calls. Only then
        // is the store's whole preference file cleared, so every false or throwing path leaves
        // those preferences untouched.
        if (dpc.isDeviceOwner() && callback.hasActiveDevice()
                && dpc.isDeviceOwner() && policy.getScreenCaptureDisabled(admin)) {
            store.prefs.edit().clear().commit();
            return true;
        }
        return false;
    }

    /**
     * Queues a one-off job under ID 4101, apart from 4100 so both can be pending. It runs after 1
     * s and by 30 s, and it is not persisted, so a reboot drops it.
     */
    public static void scheduleRemoteSyncJob(Context context) {
        JobScheduler scheduler = context.getSystemService(JobScheduler.class);
        ComponentName service = new ComponentName(context, RemoteSyncJobService.class);
        JobInfo job = new JobInfo.Builder(4101, service)
                .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                .setMinimumLatency(1000)
                .setOverrideDeadline(30 * 1000)
                .setBackoffCriteria(30 * 1000, JobInfo.BACKOFF_POLICY_EXPONENTIAL)
                .build();
        scheduler.schedule(job);
    }

    /**
     * Accepts only an object whose sole key is temporary_pin, holding 6 to 12 ASCII digits; e.g.
     * 12345 fails, while 000123 passes and keeps its leading zeros because it is returned as a
     * string.
     */
    public static String parseRecoveryPin(String body) throws JSONException {
        JSONObject payload = new JSONObject(body);
        Set<String> actualKeys = new HashSet<>();
        Iterator<String> keys = payload.keys();
        while (keys.hasNext()) {
            actualKeys.add(keys.next());
        }
        if (!actualKeys.equals(Set.of("temporary_pin"))) {
            throw new IllegalArgumentException("Payload de recuperación inválido");
        }
        String pin = payload.getString("temporary_pin");
        if (!pin.matches("^[0-9]{6,12}$")) {
            throw new IllegalArgumentException("PIN temporal inválido");
        }
        return pin;
    }

    public static int downloadApk(
            Context context,
            String downloadUrl,
            String downloadToken,
            String deviceId,
            String keyId,
            MdmClient client,
            ApkDescriptor descriptor,
            String commandId
    ) throws IOException, KeyStoreException, NoSuchAlgorithmException, InvalidKeyException, SignatureException, UnrecoverableKeyException, CertificateException {
        // Checked before any file or connection is opened: HTTPS only, no user info or fragment, a
        // grant token of ag1_ plus 43 URL-safe characters, and a lowercase UUID with version 1-5
        // and variant 8, 9, a or b.
        URI download = URI.create(downloadUrl);
        if (!"https".equalsIgnoreCase(download.getScheme())
                || download.getRawUserInfo() != null
                || download.getRawFragment() != null
                || !downloadToken.matches("^ag1_[A-Za-z0-9_-]{43}$")
                || !deviceId.matches("^[0-9a-f]{8}-[0-9a-f]{4}-[1-5][0-9a-f]{3}-[89ab][0-9a-f]{3}-[0-9a-f]{12}$")
        ) {
            throw new SecurityException("APK_DOWNLOAD_REQUEST_INVALID");
        }

        // The partial file lives in the app cache directory and is removed by the outer finally on
        // every exit, failed installs included.
        File temporary = File.createTempFile("private-apk-", ".part", context.getCacheDir());
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(downloadUrl).openConnection();
            // With redirects off, a 3xx reply reaches the status check and fails it rather than
            // being followed elsewhere.
            connection.setInstanceFollowRedirects(false);
            connection.setConnectTimeout(10 * 1000);
            connection.setReadTimeout(30 * 1000);
            connection.setRequestProperty("Authorization", "ApkGrant " + downloadToken);
            connection.setRequestProperty("X-Device-Id", deviceId);
            connection.setRequestProperty("X-Client-Version", "0.15.8-oficial-candidate-lumen-release");
            // The signature covers the raw path and the hash of an empty body. The signed headers
            // are applied last, so their lowercased X-Device-Id replaces the one set above.
            Map<String, String> signedHeaders = buildSignedHeaders(
                "GET", download.getRawPath(), new byte[0], deviceId, keyId, client);
            for (Map.Entry<String, String> header : signedHeaders.entrySet()) {
                connection.setRequestProperty(header.getKey(), header.getValue());
            }

            try {
                // The response is vetted from headers alone before the body is read. An unknown
                // length reports -1, so it never equals sizeBytes, which parse keeps at 1 or more.
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK
                    || connection.getContentLengthLong() != descriptor.sizeBytes
                    || !descriptor.sha256.equals(connection.getHeaderField("X-App-Sha256"))
                    || !descriptor.signingCertSha256.equals(
                        connection.getHeaderField("X-App-Signing-Cert-Sha256"))
                    || !descriptor.packageName.equals(connection.getHeaderField("X-App-Package"))
                ) {
                    throw new SecurityException("APK_DOWNLOAD_RESPONSE_INVALID");
                }
                long total = 0L;
                try (
                    BufferedInputStream input = new BufferedInputStream(connection.getInputStream());
                    FileOutputStream output = new FileOutputStream(temporary)
                ) {
                    byte[] buffer = new byte[64 * 1024];
                    int count;
                    while ((count = input.read(buffer)) != -1) {
                        total += count;
                        // Stops as soon as the running total passes the expected size, so an
                        // oversize body is never fully written; e.g. with sizeBytes 100 and two
                        // 64-byte chunks, the second makes 128 and throws.
                        if (total > descriptor.sizeBytes) {
                            throw new SecurityException("APK_DOWNLOAD_SIZE_EXCEEDED");
                        }
                        output.write(buffer, 0, count);
                    }
                    // Forces the bytes to storage before the stream closes and the file goes to
                    // the installer.
                    output.getFD().sync();
                }
                // Catches a body that ends early, which the loop alone would accept.
                if (total != descriptor.sizeBytes) {
                    throw new SecurityException("APK_DOWNLOAD_SIZE_MISMATCH");
                }
            } finally {
                connection.disconnect();
            }

            DevicePolicyController installer = new DevicePolicyController(context, 1);
            return installer.installApk(temporary, descriptor, commandId);
        } finally {
            if (!temporary.delete()) {
                temporary.deleteOnExit();
            }
        }
    }

    /**
     * Produces the authentication headers in a fixed order, ending with X-Device-Signature over a
     * canonical text of method, path, request ID, timestamp and body hash. Throws
     * SecurityException on an unsupported method, on a path outside /api/v1/, containing ?, # or
     * //, or longer than 500 chars, on a malformed key ID, and on an alias missing from the
     * keystore.
     */
    public static LinkedHashMap<String, String> buildSignedHeaders(
            String method, String path, byte[] body, String deviceId, String keyId, MdmClient client
    ) throws IOException, KeyStoreException, NoSuchAlgorithmException, InvalidKeyException, SignatureException, UnrecoverableKeyException, CertificateException {
        // A random UUID is version 4 with variant 8-b, so it passes the pattern below; the
        // timestamp is in whole seconds.
        String requestId = UUID.randomUUID().toString();
        long timestamp = System.currentTimeMillis() / 1000L;
        String normalizedMethod = method.toUpperCase(Locale.ROOT);
        String normalizedRequestId = requestId.toLowerCase(Locale.ROOT);
        // && binds tighter than ||, so the five method comparisons form one term that is true only
        // when the method is none of GET, POST, PUT, PATCH or DELETE.
        if (!normalizedMethod.equals("GET") && !normalizedMethod.equals("POST") && !normalizedMethod.equals("PUT")
                && !normalizedMethod.equals("PATCH") && !normalizedMethod.equals("DELETE")
                || path == null || !path.startsWith("/api/v1/") || path.contains("?") || path.contains("#")
                || path.contains("//") || path.length() > 500
                || !normalizedRequestId.matches(
                    "^[0-9a-f]{8}-[0-9a-f]{4}-[1-5][0-9a-f]{3}-[89ab][0-9a-f]{3}-[0-9a-f]{12}$")
                || timestamp < 1000000000L) {
            throw new SecurityException("DEVICE_REQUEST_CANONICAL_INVALID");
        }
        String contentSha = sha256Hex(body);
        // The parts are joined by newlines and encoded as UTF-8; a verifier must rebuild exactly
        // this text, so the field order and the fixed first line are part of the format.
        byte[] signingInput = (
            "lumen-mdm-device-request-v1\n" + normalizedMethod + "\n" + path + "\n" +
                normalizedRequestId + "\n" + timestamp + "\n" + contentSha
        ).getBytes(StandardCharsets.UTF_8);
        String normalizedDeviceId = deviceId.toLowerCase(Locale.ROOT);

        LinkedHashMap<String, String> headers = new LinkedHashMap<>();
        headers.put("X-Device-Id", normalizedDeviceId);
        headers.put("X-Device-Key-Id", keyId);
        headers.put("X-Device-Request-Id", requestId);
        headers.put("X-Device-Timestamp", Long.toString(timestamp));
        headers.put("X-Device-Content-SHA256", contentSha);
        if (keyId == null || !keyId.matches("^[A-Za-z0-9._:-]{1,128}$") || signingInput == null) {
            throw new SecurityException("DEVICE_SIGNING_REQUEST_INVALID");
        }
        // The request is signed with the device key held in the Android keystore.
        KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
        keyStore.load(null);
        if (!keyStore.containsAlias(keyId)) {
            throw new SecurityException("DEVICE_SIGNING_KEY_MISSING");
        }
        Signature signer = Signature.getInstance("SHA256withECDSA");
        signer.initSign((PrivateKey) keyStore.getKey(keyId, null));
        signer.update(signingInput);
        headers.put("X-Device-Signature", MdmClient.encode(signer.sign()));
        return headers;
    }

    /**
     * Two lowercase hex digits per byte; masking with 0xff prevents sign extension, e.g. byte -1
     * becomes ff rather than ffffffff.
     */
    public static String toHex(byte[] bytes) {
        StringBuilder result = new StringBuilder(bytes.length * 2);
        for (byte byteValue : bytes) {
            result.append(String.format("%02x", byteValue & 0xff));
        }
        return result.toString();
    }

    /**
     * Always returns 64 lowercase hex characters, the form ApkDescriptor.SHA256_PATTERN requires.
     */
    public static String sha256Hex(byte[] value) throws NoSuchAlgorithmException {
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(value);
        StringBuilder result = new StringBuilder(64);
        for (byte byteValue : digest) {
            result.append(String.format(Locale.ROOT, "%02x", byteValue & 0xff));
        }
        return result.toString();
    }

    /**
     * Requires a non-blank device ID, an installed version below the release, an SDK of at least
     * minSdk and, when the descriptor lists ABIs, one ABI in common; an empty ABI list allows any
     * device.
     */
    public static boolean isInRollout(
            ApkDescriptor descriptor,
            String deviceId,
            long currentVersionCode,
            int androidSdk,
            List<String> deviceAbis
    ) {
        // An empty ID also returns false, because allMatch over no characters is true.
        if (deviceId == null || deviceId.chars().allMatch(Character::isWhitespace)) {
            return false;
        }
        int rolloutPercent = descriptor.rolloutPercent;
        List<String> allowedAbis = descriptor.abis;
        if (currentVersionCode >= descriptor.versionCode || androidSdk < descriptor.minSdk) {
            return false;
        }
        if (!allowedAbis.isEmpty() && allowedAbis.stream().noneMatch(deviceAbis::contains)) {
            return false;
        }
        if (rolloutPercent == 100) {
            return true;
        }
        if (rolloutPercent == 0) {
            return false;
        }
        String packageName = descriptor.packageName;
        long versionCode = descriptor.versionCode;
        int sampleValue;
        try {
            // The bucket depends only on the device ID, package and version code, so a device
            // keeps its answer for a release, and raising the percentage only adds devices.
            byte[] hash = MessageDigest.getInstance("SHA-256")
                .digest((deviceId + "\n" + packageName + "\n" + versionCode).getBytes(StandardCharsets.UTF_8));
            int rawValue = ((hash[0] & 0xff) << 24)
                | ((hash[1] & 0xff) << 16)
                | ((hash[2] & 0xff) << 8)
                | (hash[3] & 0xff);
            // The first four digest bytes are read big-endian as an unsigned value and reduced
            // modulo 100 to 0..99; e.g. bytes 00 00 01 2C give 300, which is bucket 0 and is
            // included at any percentage above 0.
            long bucket = Integer.toUnsignedLong(rawValue) % 100L;
            sampleValue = bucket > Integer.MAX_VALUE ? 0 : (int) bucket;
        } catch (Exception exception) {
            throw new IllegalStateException("APK_ROLLOUT_HASH_UNAVAILABLE", exception);
        }
        return sampleValue < rolloutPercent;
    }
}
