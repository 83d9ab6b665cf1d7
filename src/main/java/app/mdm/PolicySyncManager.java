/*
 * Runs one device-management sync cycle. syncOnce asks the server for the policy envelope and
 * pending commands, then installs the envelope, executes each command, uploads any pending
 * recovery audit and records success or failure. applyEnvelope verifies the envelope against the
 * stored trusted key and decides whether it may replace the active one. If applying the kiosk
 * policy fails after a fresh install, it rolls the stored envelope back. executeCommand runs each
 * command at most once per command id, keeps the result in commandStore and posts the stored
 * result to the server. Command-record lookups and writes are serialized on KioskStore.LOCK.
 */
package app.mdm;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.SignatureException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.time.Instant;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public final class PolicySyncManager {
    public final Context appContext;
    public final KioskStore registration;
    /**
     * Passed as the identity argument to every syncWithServer and postSigned call in this class.
     */
    public final MdmClient identityKey;
    public final DevicePolicyController envelopeStore;
    public final LockChecker kioskController;
    /**
     * Holds per-command result records keyed by command id. executeCommand reads and writes it
     * only while holding KioskStore.LOCK.
     */
    public final KioskStore commandStore;
    public final CommandExecutor commandExecutor;
    public final MdmClient serverClient;
    /**
     * Receives last_success, or last_failure with last_error, at the end of each syncOnce run.
     */
    public final KioskStore syncStatusStore;

    public PolicySyncManager(Context context) {
        this.appContext = context.getApplicationContext();
        this.registration = new KioskStore(context, 1);
        this.identityKey = new MdmClient(context);
        this.envelopeStore = new DevicePolicyController(context, 3);
        this.kioskController = new LockChecker(context, 0);
        this.commandStore = new KioskStore(context, 0);
        this.commandExecutor = new CommandExecutor(context);
        this.serverClient = new MdmClient(2);
        this.syncStatusStore = new KioskStore(context, 5);
    }

    /**
     * Does nothing when the response carries no envelope holder. Otherwise the envelope string is
     * verified at the response's sync time with the trusted key id and public key. It is then
     * compared with the currently active envelope and either installed, accepted as already
     * present, or rejected with a SecurityException that names the reason.
     */
    public void applyEnvelope(EnrollmentResult response) {
        final MdmClient envelopeHolder = (MdmClient) response.store;
        final Instant syncedAt = (Instant) response.context;
        if (envelopeHolder == null) return;
        final String envelope = (String) envelopeHolder.baseUrl;
        final long epochSecond = syncedAt.getEpochSecond();
        final SharedPreferences prefs = (SharedPreferences) envelopeStore.primary;
        final String trustedKeyId = envelopeStore.readRequiredSetting("trusted_key_id");
        final String trustedSpki = envelopeStore.readRequiredSetting("trusted_public_spki");
        final SignedEnvelope candidate = PolicyVerifier.verifyPolicy(envelope, trustedKeyId, trustedSpki, epochSecond);
        final SignedEnvelope current = envelopeStore.loadActiveEnvelope(epochSecond);
        // 1 = install, 2 = already installed, 3..6 = rejected
        final int outcome;
        // The checks run in this order and the first match wins. Example with current version 4
        // revision 2: candidate 4 revision 1 gives 5 (downgrade), and candidate 5 revision 0 gives
        // 1 (install). Candidate 4 revision 3 gives 2 only if both digest and key id equal the
        // current ones, otherwise 6. A different policy id gives 4 whatever the version.
        if (candidate.status != 1) outcome = 3;
        else if (current == null) outcome = 1;
        else if (!current.policyId.equals(candidate.policyId)) outcome = 4;
        else if (candidate.version < current.version || candidate.version == current.version && candidate.revision < current.revision) outcome = 5;
        else if (candidate.version != current.version) outcome = 1;
        else if (current.digest.equals(candidate.digest) && current.keyId.equals(candidate.keyId)) outcome = 2;
        else outcome = 6;
        final ApplyResult applied;
        // An already installed envelope is not rewritten in storage, but its policy is still
        // applied below so the kiosk state matches it.
        if (outcome == 2) {
            applied = new ApplyResult(candidate, outcome);
        } else {
            // Every outcome other than install throws here, so storage is left untouched for
            // rejected envelopes.
            if (outcome != 1) {
                final String reason;
                switch (outcome) {
                    case 1: reason = "INSTALL"; break;
                    case 2: reason = "IDEMPOTENT"; break;
                    case 3: reason = "REJECT_NOT_ACTIVE"; break;
                    case 4: reason = "REJECT_POLICY_CHANGE"; break;
                    case 5: reason = "REJECT_DOWNGRADE"; break;
                    case 6: reason = "REJECT_VERSION_CONFLICT"; break;
                    default: throw new NullPointerException();
                }
                throw new SecurityException("Pol\u00edtica rechazada: ".concat(reason));
            }
            // The old active envelope goes into previous_envelope in the same commit as the new
            // one, so the rollback below can restore it. A failed commit aborts before any kiosk
            // change.
            final SharedPreferences.Editor editor = prefs.edit();
            final String previous = prefs.getString("active_envelope", null);
            if (previous != null) editor.putString("previous_envelope", previous);
            if (!editor.putString("active_envelope", envelope).commit())
                throw new IllegalStateException("No se pudo guardar la pol\u00edtica");
            applied = new ApplyResult(candidate, outcome);
        }
        final PolicyConfig policy = applied.envelope.policy;
        // Only a fresh install is rolled back on failure, because on the idempotent outcome the
        // stored envelope did not change.
        final boolean freshInstall = applied.outcome == 1;
        try {
            // apply runs before ENTER is requested, and ENTER is only requested when the policy is
            // enabled.
            kioskController.apply(policy);
            if (policy.enabled) commandExecutor.startKioskAction("ENTER");
        } catch (Exception failure) {
            if (freshInstall) {
                final long rollbackAt = syncedAt.getEpochSecond();
                SignedEnvelope restored = null;
                final String previous = prefs.getString("previous_envelope", null);
                // With no earlier envelope, the new one is simply removed so no envelope stays
                // active.
                if (previous == null) {
                    prefs.edit().remove("active_envelope").commit();
                } else {
                    if (!prefs.edit().putString("active_envelope", previous).remove("previous_envelope").commit())
                        throw new IllegalStateException("No se pudo restaurar la pol\u00edtica anterior");
                    // The restored envelope is loaded back through envelopeStore.loadActiveEnvelope at
                    // the same sync time before it is used.
                    restored = envelopeStore.loadActiveEnvelope(rollbackAt);
                }
                // The restored policy is re-applied unless it failed to load or has status 3. The
                // original failure is rethrown in every case.
                if (restored != null && restored.status != 3) kioskController.apply(restored.policy);
            }
            throw failure;
        }
    }

    /**
     * Executes one server command at most once per command id and posts its result. If a record
     * already exists for the id, the command is not re-run and the stored result is posted again,
     * so a retried sync reports the same outcome. The outcome is a result word (succeeded,
     * rejected, failed or accepted) plus a JSON detail carrying a code. appliedAt drives the
     * expiry, debug-window and envelope checks.
     */
    public void executeCommand(String deviceId, String keyId, ServerCommand command, Instant appliedAt) throws IOException, InvalidKeyException, KeyStoreException, NoSuchAlgorithmException, SignatureException, UnrecoverableKeyException, CertificateException, JSONException {
        CommandRecord record;
        synchronized (KioskStore.LOCK) {
            record = commandStore.findCommand(command.commandId);
        }
        if (record == null) {
            final CommandExecutor executor = commandExecutor;
            final LockChecker screenLock = executor.screenLockController;
            final Context executorContext = executor.context;
            final String payload = command.payload;
            DevicePolicyController outcome;
            // A command counts as expired when expiresAt is not strictly after appliedAt. For
            // example, if both fall on the same instant it is already expired, and no handler
            // runs.
            if (!command.expiresAt.isAfter(appliedAt)) {
                outcome = new DevicePolicyController("rejected", "{\"code\":\"COMMAND_EXPIRED\"}");
            } else {
                try {
                    // Any exception from a handler, including the invalid PIN case below, becomes
                    // failed with COMMAND_APPLY_FAILED, so the detail sent is always the fixed
                    // code and never an exception message.
                    switch (command.type) {
                        case "SYNC_POLICY":
                            outcome = new DevicePolicyController("succeeded", "{\"code\":\"POLICY_SYNCED\"}");
                            break;
                        case "LOCK_NOW":
                            executor.devicePolicyManager.lockNow();
                            outcome = new DevicePolicyController("succeeded", "{\"code\":\"DEVICE_LOCKED\"}");
                            break;
                        case "RECOVER_SCREEN_LOCK": {
                            final String pin = DeviceUtils.parseRecoveryPin(payload);
                            final DevicePolicyManager dpm = screenLock.policyManager;
                            // Recovery requires the app to be device owner and the reset-password
                            // token to be active. Otherwise it is rejected before prepareRecovery
                            // runs.
                            if (!dpm.isDeviceOwnerApp(screenLock.context.getPackageName()) || !dpm.isResetPasswordTokenActive(screenLock.adminComponent)) {
                                outcome = new DevicePolicyController("rejected", "{\"code\":\"RECOVERY_TOKEN_INACTIVE\"}");
                                break;
                            }
                            final ComponentName admin = screenLock.adminComponent;
                            screenLock.prepareRecovery();
                            // The PIN must be 6 to 12 ASCII digits, and this check runs after
                            // prepareRecovery. For example, "12345" or "12a456" throws, which the
                            // outer catch turns into failed.
                            if (!pin.matches("^[0-9]{6,12}$"))
                                throw new IllegalArgumentException("PIN temporal inv\u00e1lido");
                            final byte[] resetToken = screenLock.loadResetToken();
                            boolean reset = false;
                            // Token activity is checked again after prepareRecovery. The device is
                            // locked only when the reset reports success, so the next unlock needs
                            // the new PIN.
                            if (resetToken != null && dpm.isResetPasswordTokenActive(admin)) {
                                reset = dpm.resetPasswordWithToken(admin, pin, resetToken, 0);
                                if (reset) dpm.lockNow();
                            }
                            if (!reset) {
                                outcome = new DevicePolicyController("rejected", "{\"code\":\"SCREEN_LOCK_RECOVERY_REJECTED\"}");
                                break;
                            }
                            outcome = new DevicePolicyController("succeeded", "{\"code\":\"SCREEN_LOCK_RECOVERED\"}");
                            break;
                        }
                        case "OPEN_DEBUG_SESSION": {
                            final int duration = DebugSessionRequest.parse(payload).duration;
                            // The returned window expiry is echoed to the server as
                            // expires_at_epoch_ms.
                            final long expiresAt = executor.debugSessions.openDebuggingWindow(duration, appliedAt);
                            executor.startKioskAction("OPEN_DEBUG_SETTINGS");
                            outcome = new DevicePolicyController("succeeded",
                                    "{\"code\":\"DEBUG_SESSION_OPENED\",\"expires_at_epoch_ms\":" + expiresAt + "}");
                            break;
                        }
                        case "ENTER_KIOSK": {
                            // Entering kiosk mode needs a loadable active envelope whose status is
                            // not 3 and whose policy is enabled. Every other case falls through to
                            // KIOSK_POLICY_REQUIRED.
                            final SignedEnvelope active = executor.envelopeStore.loadActiveEnvelope(appliedAt.getEpochSecond());
                            if (active != null && active.status != 3) {
                                final PolicyConfig policy = active.policy;
                                if (policy.enabled) {
                                    executor.kioskController.apply(policy);
                                    executor.startKioskAction("ENTER");
                                    outcome = new DevicePolicyController("succeeded", "{\"code\":\"KIOSK_ENTER_REQUESTED\"}");
                                    break;
                                }
                            }
                            outcome = new DevicePolicyController("rejected", "{\"code\":\"KIOSK_POLICY_REQUIRED\"}");
                            break;
                        }
                        case "EXIT_KIOSK":
                            executor.startKioskAction("EXIT");
                            outcome = new DevicePolicyController("succeeded", "{\"code\":\"KIOSK_EXIT_REQUESTED\"}");
                            break;
                        case "INSTALL_APP": {
                            final EnrollmentResult install = EnrollmentResult.parseRemoteInstallRequest(payload);
                            final String packageName = ((ApkDescriptor) install.admin).packageName;
                            // Installed version stays 0 when the package is absent. From API 28
                            // the long version code is read; older releases only expose the int
                            // versionCode.
                            long installedVersion = 0L;
                            try {
                                final PackageInfo packageInfo = executorContext.getPackageManager().getPackageInfo(packageName, 0);
                                installedVersion = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? packageInfo.getLongVersionCode() : packageInfo.versionCode;
                            } catch (PackageManager.NameNotFoundException ignored) {}
                            final ApkDescriptor release = (ApkDescriptor) install.admin;
                            // Eligibility depends on the release, this device's id, the installed
                            // version, the SDK level and the supported ABIs. An ineligible release
                            // is rejected before any download.
                            if (!DeviceUtils.isInRollout(release, executor.deviceId(), installedVersion, Build.VERSION.SDK_INT, List.of(Build.SUPPORTED_ABIS))) {
                                outcome = new DevicePolicyController("rejected", "{\"code\":\"APK_RELEASE_NOT_ELIGIBLE\"}");
                                break;
                            }
                            // The download receives the registration's active_key_id, defaulting
                            // to MdmClient.KEY_ALIAS, and the command id. The result is accepted
                            // rather than succeeded because only an install session has been
                            // created.
                            final int sessionId = DeviceUtils.downloadApk(executor.context, (String) install.context, (String) install.store, executor.deviceId(),
                                    executorContext.getApplicationContext()
                                            .getSharedPreferences("capresso_device_registration", Context.MODE_PRIVATE)
                                            .getString("active_key_id", MdmClient.KEY_ALIAS),
                                    new MdmClient(executorContext), release, command.commandId);
                            outcome = new DevicePolicyController("accepted",
                                    "{\"code\":\"APK_INSTALL_SESSION_CREATED\",\"session_id\":" + sessionId + "}");
                            break;
                        }
                        default:
                            outcome = new DevicePolicyController("rejected", "{\"code\":\"COMMAND_UNSUPPORTED\"}");
                            break;
                    }
                } catch (Exception failure) {
                    outcome = new DevicePolicyController("failed", "{\"code\":\"COMMAND_APPLY_FAILED\"}");
                }
            }
            // The id is looked up again under the lock. If another caller recorded a result while
            // this one was executing, that first record is kept and this outcome is dropped.
            synchronized (KioskStore.LOCK) {
                record = commandStore.findCommand(command.commandId);
                if (record == null) {
                    commandStore.recordResult(command.commandId, 1, (String) outcome.primary, (String) outcome.secondary, appliedAt.getEpochSecond());
                    record = commandStore.findCommand(command.commandId);
                }
            }
        }
        // detail is stored as a JSON string and parsed back here so it is sent as a nested object,
        // not a quoted string.
        final JSONObject body = new JSONObject().put("sequence", record.sequence).put("result", record.result).put("detail", new JSONObject(record.detail));
        serverClient.postSigned("/device/commands/" + command.commandId + "/results", body.toString(), deviceId, keyId, identityKey);
    }

    /**
     * Returns quietly when there is no recovery token. Otherwise it posts the token's event as an
     * EXIT_KIOSK recovery event, then marks uploaded_at only if the token reloaded after the post
     * still has the same request id. A missing or changed token throws RECOVERY_AUDIT_MARK_FAILED,
     * which syncOnce keeps as its error code.
     */
    public void uploadRecoveryAudit(String deviceId, String keyId) throws IOException, InvalidKeyException, KeyStoreException, NoSuchAlgorithmException, SignatureException, UnrecoverableKeyException, CertificateException, JSONException {
        final KioskStore recoveryAuditStore = new KioskStore(appContext, 2);
        final ExpiringToken token = recoveryAuditStore.loadRecoveryToken();
        if (token == null) return;
        final String eventId = token.requestId;
        // used_at is built from the token's usedAt milliseconds.
        final Instant usedAt = Instant.ofEpochMilli(token.usedAt);
        // Instant.toString sends used_at as an ISO-8601 UTC timestamp.
        serverClient.postSigned("/device/recovery-events",
                new JSONObject().put("event_id", eventId).put("action", "EXIT_KIOSK")
                        .put("used_at", usedAt.toString()).put("reason_sha256", token.reasonSha256)
                        .put("device_owner_preserved", true).toString(), deviceId, keyId, identityKey);
        final long uploadedAt = System.currentTimeMillis();
        final ExpiringToken reloaded = recoveryAuditStore.loadRecoveryToken();
        if (reloaded == null || !reloaded.requestId.equals(eventId) || uploadedAt <= 0L
                || !recoveryAuditStore.prefs.edit().putLong("uploaded_at", uploadedAt).commit())
            throw new IllegalStateException("RECOVERY_AUDIT_MARK_FAILED");
    }

    /**
     * Returns true on success, and also when the device has no device id or key id, so an
     * unregistered device is not recorded as a failed sync. It returns false after storing the
     * failure code. The debug-window expiry is enforced first, even for an unregistered device.
     */
    public boolean syncOnce() {
        new EnrollmentResult(appContext, 0).enforceDebuggingWindowExpiry();
        final String deviceId = registration.getMdmDeviceId();
        final SharedPreferences prefs = registration.prefs;
        final String keyId = prefs.getString("active_key_id", MdmClient.KEY_ALIAS);
        if (deviceId == null || keyId == null) return true;
        try {
            int currentVersion;
            try {
                // The version sent is 0 when there is no active envelope or it cannot be loaded,
                // so a broken store requests the policy as if none were installed.
                final SignedEnvelope active = envelopeStore.loadActiveEnvelope(Instant.now().getEpochSecond());
                currentVersion = active != null ? active.version : 0;
            } catch (Exception ignored) {
                currentVersion = 0;
            }
            // The device id is lowercased for this and every later server call in the run.
            final EnrollmentResult response = serverClient.syncWithServer(deviceId.toLowerCase(), keyId, identityKey, currentVersion);
            applyEnvelope(response);
            final MdmClient envelopeHolder = (MdmClient) response.store;
            // Recovery preparation runs only when the response held an envelope and the active
            // policy enables recovery. Its errors are ignored so they cannot fail the sync.
            if (envelopeHolder != null) try {
                final Instant now = (Instant) response.context;
                final SignedEnvelope active = envelopeStore.loadActiveEnvelope(now.getEpochSecond());
                if (active != null && active.policy.recoveryEnabled) new LockChecker(appContext, 1).prepareRecovery();
            } catch (Exception ignored) {}
            final List<ServerCommand> commands = (List<ServerCommand>) response.admin;
            // Commands run in response order, all with the response's sync time. The first one
            // that throws, for example when posting its result fails, stops the loop and fails the
            // whole sync.
            for (ServerCommand command : commands)
                executeCommand(deviceId.toLowerCase(), keyId, command, (Instant) response.context);
            uploadRecoveryAudit(deviceId.toLowerCase(), keyId);
            // If the device id is gone after the commands ran, or the status write fails, the sync
            // counts as failed instead of writing activo.
            final boolean stillEnrolled = registration.getMdmDeviceId() != null;
            if (!stillEnrolled || !prefs.edit().putString("device_status", "activo").commit())
                throw new IllegalStateException("No se pudo actualizar el estado MDM local");
            final long now = System.currentTimeMillis();
            syncStatusStore.prefs.edit().putLong("last_success", now).remove("last_error").commit();
            return true;
        } catch (Exception failure) {
            final String message = failure.getMessage();
            // Only messages of 3 to 80 uppercase letters, digits or underscores are kept as the
            // error code. For example, RECOVERY_AUDIT_MARK_FAILED is kept, while "Política
            // rechazada: REJECT_DOWNGRADE" has lowercase letters, spaces and a colon and becomes
            // REMOTE_SYNC_FAILED.
            final String code = message != null && message.matches("^[A-Z0-9_]{3,80}$") ? message : "REMOTE_SYNC_FAILED";
            final long now = System.currentTimeMillis();
            final String safeCode = code.matches("^[A-Z0-9_]{3,80}$") ? code : "REMOTE_SYNC_FAILED";
            syncStatusStore.prefs.edit().putLong("last_failure", now).putString("last_error", safeCode).commit();
            return false;
        }
    }
}
