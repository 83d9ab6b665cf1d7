/*
 * Wraps two untyped fields whose meaning is set by the constructor used. The pairings are
 * signed-policy preferences with a PolicyVerifier, the application context with the
 * DevicePolicyManager, launcher-layout preferences with a list of LauncherItem, or two plain
 * strings. Each method casts the fields to the types it needs, so it works only on an instance
 * built by the matching constructor; elsewhere the cast throws ClassCastException.
 * saveTrustedSigner pins one policy signer, which loadActiveEnvelope reads back to verify the
 * stored envelope. installApk checks a downloaded APK against its descriptor before committing a
 * device-owner install session, and saveLayout serializes launcher items as JSON.
 */
package app.mdm;

import android.app.PendingIntent;
import android.app.admin.DevicePolicyManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Build;

import com.zalneza.devicemanager.InstallResultReceiver;
import com.zalneza.devicemanager.MainActivity;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class DevicePolicyController {

    /**
     * Fixed at construction as a SharedPreferences, a Context or a String, depending on the
     * constructor.
     */
    public final Object primary;
    /**
     * Non-final, unlike primary, so it can be reassigned after construction; saveLayout reads it
     * as a List of LauncherItem.
     */
    public Object secondary;

    private static final String TRUSTED_KEY_ID = "trusted_key_id";
    private static final String TRUSTED_PUBLIC_SPKI = "trusted_public_spki";

    // Mode 3 holds the signed-policy store; any other mode holds the device-owner context.
    public DevicePolicyController(Context context, int mode) {

        switch (mode) {
            case 3:
                secondary = new PolicyVerifier();

                primary = context.getApplicationContext().getSharedPreferences(
                        "capresso_signed_policy",
                        Context.MODE_PRIVATE
                );
                return;
            default:
                primary = context.getApplicationContext();

                secondary = context.getSystemService(Context.DEVICE_POLICY_SERVICE);
                return;
        }
    }

    /**
     * Pins the policy signer: the first call stores the key id and SPKI, and later calls succeed
     * only with the identical pair, otherwise SecurityException.
     */
    public void saveTrustedSigner(String keyId, String publicSpki) {

        SharedPreferences prefs = (SharedPreferences) primary;

        // Key ids are 1 to 128 characters of letters, digits, dot, underscore or hyphen; the SPKI
        // must be 80 to 200 characters of letters, digits, underscore or hyphen.
        if (
                keyId == null ||
                !keyId.matches("^[A-Za-z0-9._-]{1,128}$") ||
                publicSpki == null ||
                !publicSpki.matches("^[A-Za-z0-9_-]{80,200}$")
        ) {

            throw new IllegalArgumentException(
                    "Firmante de política inválido"
            );
        }

        String currentKeyId = prefs.getString(
                TRUSTED_KEY_ID,
                null
        );

        String currentSpki = prefs.getString(
                TRUSTED_PUBLIC_SPKI,
                null
        );

        if (currentKeyId != null) {

            if (
                    !currentKeyId.equals(keyId) ||
                    !currentSpki.equals(publicSpki)
            ) {

                throw new SecurityException(
                        "Cambio de firmante no autorizado"
                );
            }
        }

        // commit is synchronous and returns false on a failed write, which is turned into an
        // exception so the failure is reported rather than ignored.
        boolean committed = prefs.edit()
                .putString(TRUSTED_KEY_ID, keyId)
                .putString(TRUSTED_PUBLIC_SPKI, publicSpki)
                .commit();

        if (!committed) {

            throw new IllegalStateException(
                    "No se pudo guardar el firmante"
            );
        }
    }

    /**
     * Validates the APK in a fixed order, throwing SecurityException with a code at the first
     * failure, then streams it into a new install session and returns that session id; the install
     * outcome arrives later at InstallResultReceiver.
     */
    public int installApk(
            File apk,
            ApkDescriptor descriptor,
            String remoteCommandId
    ) throws IOException,
            NoSuchAlgorithmException {

        DevicePolicyManager devicePolicyManager = (DevicePolicyManager) secondary;

        Context context = (Context) primary;

        if (!devicePolicyManager.isDeviceOwnerApp(
                context.getPackageName()
        )) {

            throw new SecurityException(
                    "DEVICE_OWNER_REQUIRED"
            );
        }

        // Accepts only a lowercase hyphenated UUID of versions 1 to 5 whose variant digit is 8, 9,
        // a or b.
        if (
                !remoteCommandId.matches(
                        "^[0-9a-f]{8}-[0-9a-f]{4}-[1-5][0-9a-f]{3}-[89ab][0-9a-f]{3}-[0-9a-f]{12}$"
                )
        ) {

            throw new SecurityException(
                    "REMOTE_COMMAND_ID_INVALID"
            );
        }

        // The cheap size check comes first, so a file of the wrong length is rejected before
        // hashing.
        if (
                !apk.isFile() ||
                apk.length() != descriptor.sizeBytes
        ) {

            throw new SecurityException(
                    "APK_INTEGRITY_MISMATCH"
            );
        }

        MessageDigest digest = MessageDigest.getInstance(
                "SHA-256"
        );

        // One 64 KiB buffer is reused for hashing here and for copying into the session below.
        byte[] buffer = new byte[65_536];

        try (InputStream input = new FileInputStream(apk)) {

            int read;

            while ((read = input.read(buffer)) != -1) {

                digest.update(buffer, 0, read);
            }
        }

        // The hex digest must equal descriptor.sha256 character for character, as a plain string
        // comparison.
        if (
                !DeviceUtils.toHex(digest.digest())
                        .equals(descriptor.sha256)
        ) {

            throw new SecurityException(
                    "APK_INTEGRITY_MISMATCH"
            );
        }

        int signingFlags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                ? PackageManager.GET_SIGNING_CERTIFICATES
                : PackageManager.GET_SIGNATURES;

        PackageInfo packageInfo = context.getPackageManager()
                .getPackageArchiveInfo(
                        apk.getAbsolutePath(),
                        signingFlags
                );

        // Uses the long version code on API 28+ and versionCode before that; -1 stands for an
        // unparseable archive, which the null check below rejects anyway.
        long archiveVersion = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                ? packageInfo == null
                ? -1L
                : packageInfo.getLongVersionCode()
                : packageInfo == null
                ? -1L
                : packageInfo.versionCode;

        if (
                packageInfo == null ||
                !descriptor.packageName.equals(
                        packageInfo.packageName
                ) ||
                archiveVersion != descriptor.versionCode
        ) {

            throw new SecurityException(
                    "APK_IDENTITY_MISMATCH"
            );
        }

        Signature[] signerChain;

        // On API 28+ the content signers come from signingInfo; older versions, or a missing
        // signingInfo, fall back to the signatures array.
        if (
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.P &&
                packageInfo.signingInfo != null
        ) {

            signerChain =
                    packageInfo.signingInfo.getApkContentsSigners();

        } else {

            //noinspection deprecation
            signerChain = packageInfo.signatures;
        }

        // Exactly one signer is required, so an APK with several signers or none is refused rather
        // than matched on its first signer.
        if (
                signerChain == null ||
                signerChain.length != 1
        ) {

            throw new SecurityException(
                    "APK_SIGNER_MISMATCH"
            );
        }

        MessageDigest signerDigest = MessageDigest.getInstance(
                "SHA-256"
        );

        // Hashes the signer certificate bytes with SHA-256 and compares the hex against
        // descriptor.signingCertSha256.
        String signerHash = DeviceUtils.toHex(
                signerDigest.digest(
                        signerChain[0].toByteArray()
                )
        );

        if (
                !signerHash.equals(
                        descriptor.signingCertSha256
                )
        ) {

            throw new SecurityException(
                    "APK_SIGNER_MISMATCH"
            );
        }

        PackageInstaller installer =
                context.getPackageManager()
                        .getPackageInstaller();

        PackageInstaller.SessionParams params =
                new PackageInstaller.SessionParams(
                        PackageInstaller.SessionParams
                                .MODE_FULL_INSTALL
                );

        params.setAppPackageName(
                descriptor.packageName
        );

        params.setSize(descriptor.sizeBytes);

        params.setInstallReason(
                PackageManager.INSTALL_REASON_POLICY
        );

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {

            SessionConfigurator
                    .setUserActionNotRequired(params);
        }

        int sessionId = installer.createSession(params);

        // Any exception from here on, including one from commit, abandons the session in the catch
        // so it is not left open, and the exception is rethrown.
        try (PackageInstaller.Session session =
                     installer.openSession(sessionId)
        ) {

            // Both streams are closed before the session is committed.
            try (InputStream input = new FileInputStream(apk);

                 OutputStream output = session.openWrite(
                         "base.apk",
                         0,
                         descriptor.sizeBytes
                 )
            ) {

                int read;

                while ((read = input.read(buffer)) != -1) {

                    output.write(buffer, 0, read);
                }

                // fsync forces the written bytes to storage before the stream closes.
                session.fsync(output);
            }

            Intent callback = new Intent(
                    context,
                    InstallResultReceiver.class
            ).setAction("com.zalneza.devicemanager.INSTALL_RESULT")
                    .putExtra(
                            "session_id",
                            sessionId
                    ).putExtra(
                            "package_name",
                            descriptor.packageName
                    ).putExtra(
                            "version_code",
                            descriptor.versionCode
                    );

            callback.putExtra(
                    "command_id",
                    remoteCommandId
            );

            // The session id serves as the request code, so each install gets its own
            // PendingIntent and FLAG_UPDATE_CURRENT cannot overwrite another pending session's
            // extras; from API 31 it must be mutable so the installer can add its status extras.
            PendingIntent pendingIntent =
                    PendingIntent.getBroadcast(
                            context,
                            sessionId,
                            callback,
                            PendingIntent.FLAG_UPDATE_CURRENT |
                                    (Build.VERSION.SDK_INT >=
                                            Build.VERSION_CODES.S
                                            ? PendingIntent.FLAG_MUTABLE
                                            : 0)
                    );

            // Commit is asynchronous; the broadcast that reports the outcome carries the same
            // session id and the command id, so the caller can match it.
            session.commit(
                    pendingIntent.getIntentSender()
            );
        } catch (Exception exception) {

            installer.abandonSession(sessionId);

            throw exception;
        }

        return sessionId;
    }

    private static final String LAYOUT_KEY = "layout_v1";

    /**
     * Starts with an immutable empty list, so saveLayout writes no items until secondary is
     * reassigned.
     */
    public DevicePolicyController(MainActivity activity) {

        this.secondary = List.of();

        this.primary = activity.getSharedPreferences(
                "capresso_launcher_layout",
                Context.MODE_PRIVATE
        );

    }

    /**
     * Stores the two strings as primary and secondary; the other methods cast these fields to
     * other types and fail on this instance.
     */
    public DevicePolicyController(String result, String detail) {

        this.primary = result;

        this.secondary = detail;

    }

    /**
     * Writes {schema, items:[{id, label, packages}]} under layout_v1; apply saves asynchronously,
     * and a JSONException leaves the stored layout unchanged.
     */
    public void saveLayout() {

        try {

            JSONObject root = new JSONObject();

            root.put("schema", MainActivity.LAYOUT_SCHEMA);

            JSONArray encodedItems = new JSONArray();

            for (LauncherItem item : (List<LauncherItem>) secondary) {

                JSONObject encoded = new JSONObject();

                encoded.put("id", item.itemId);

                encoded.put("label", item.label);

                encoded.put(

                        "packages",

                        new JSONArray(item.packages)

                );

                encodedItems.put(encoded);

            }

            root.put("items", encodedItems);

            ((SharedPreferences) primary).edit()

                    .putString(LAYOUT_KEY, root.toString())

                    .apply();

        } catch (JSONException ignored) {
        }

    }

    /**
     * Returns null when no envelope is stored; once one exists, verification needs the pinned
     * signer, and a missing signer throws IllegalStateException instead of returning null.
     */
    public SignedEnvelope loadActiveEnvelope(long now) {

        String json = ((SharedPreferences) primary).getString(
                "active_envelope",
                null
        );

        if (json == null) {

            return null;
        }

        return PolicyVerifier.verifyPolicy(
                json,
                readRequiredSetting(TRUSTED_KEY_ID),
                readRequiredSetting(TRUSTED_PUBLIC_SPKI),
                now
        );
    }

    public String readRequiredSetting(String key) {

        String value = ((SharedPreferences) primary).getString(
                key,
                null
        );

        if (value == null) {

            throw new IllegalStateException(
                    "Firmante de política no provisionado"
            );
        }

        return value;
    }
}
