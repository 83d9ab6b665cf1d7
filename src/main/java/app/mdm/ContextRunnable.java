/*
 * Runs enrollment and what follows it, or a policy sync, as a Runnable whose behavior is picked by
 * the action code. Action 0 performs enrollment against a MainActivity. It then posts a second
 * instance to the UI thread: action 1 carries the result and action 2 carries the exception.
 * Actions 1 and 2 both reset the activity's enrollInProgress flag and screen-wake state. Any other
 * action expects a RemoteSyncJobService as context and JobParameters as argument.
 */
package app.mdm;

import android.app.job.JobParameters;
import android.content.ContextWrapper;
import android.os.Build;
import android.os.PowerManager;
import android.view.WindowManager;
import android.widget.Toast;

import com.zalneza.devicemanager.MainActivity;
import com.zalneza.devicemanager.RemoteSyncJobService;

import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.Locale;

import javax.net.ssl.SSLHandshakeException;

public final class ContextRunnable implements Runnable {

    /**
     * Selects the branch in run and so fixes which casts of context and argument are valid; a
     * mismatched pairing fails with ClassCastException.
     */
    public final int action;
    public final ContextWrapper context;
    public final Object argument;

    // Action 0 enrolls the device, 1 and 2 report its outcome on the UI thread,
    // any other value runs a remote sync job.
    public ContextRunnable(ContextWrapper context, Object argument, int action) {
        this.action = action;
        this.context = context;
        this.argument = argument;
    }

    @Override
    public final void run() {
        switch (action) {
            case 0: {
                MainActivity activity = (MainActivity) context;
                String token = (String) argument;
                try {
                    String appUid = activity.registration.getRandomUid();
                    EnrollmentResult result = activity.serverClient.enroll(
                            token,
                            activity.enrollmentMethod,
                            appUid,
                            activity.identityKey,
                            activity.stationEnrollment.readStationContext());
                    // The device is saved before the station preferences are cleared, so if saving
                    // throws, the catch below runs with the station context still stored.
                    activity.registration.saveDevice((String) result.context,
                            (String) result.store);
                    // Clearing wipes the whole preference file, including any last_failure_code
                    // left by an earlier failed attempt; commit finishes writing before the sync
                    // jobs are scheduled.
                    activity.stationEnrollment.prefs.edit().clear().commit();
                    DeviceUtils.scheduleSyncJob(activity);
                    DeviceUtils.scheduleRemoteSyncJob(activity);
                    // Result handling touches views and shows a toast, so it is posted to the UI
                    // thread as a new instance with action 1.
                    activity.runOnUiThread(new ContextRunnable(activity, result, 1));
                } catch (Exception exception) {
                    PowerManager powerManager = activity.getSystemService(
                            PowerManager.class);
                    // In device idle (Doze) mode, an UnknownHostException anywhere in the cause
                    // chain is reported as a power restriction instead of a DNS failure.
                    boolean networkPowerRestricted = powerManager != null
                            && powerManager.isDeviceIdleMode();
                    String failureCode = null;
                    if (networkPowerRestricted) {
                        for (Throwable cause = exception; cause != null; cause = cause.getCause()) {
                            if (cause instanceof UnknownHostException) {
                                failureCode = "NETWORK_POWER_RESTRICTED";
                                break;
                            }
                        }
                    }
                    // Walks the cause chain from the outermost exception; the first recognized
                    // type sets the code and ends the loop, so a ConnectException wrapping an
                    // UnknownHostException yields NETWORK_CONNECT_FAILED.
                    Throwable error = exception;
                    while (failureCode == null && error != null) {
                        if (error instanceof UnknownHostException) {
                            failureCode = "NETWORK_DNS_FAILED";
                        } else if (error instanceof SocketTimeoutException) {
                            failureCode = "NETWORK_TIMEOUT";
                        } else if (error instanceof SSLHandshakeException) {
                            failureCode = "TLS_HANDSHAKE_FAILED";
                        } else if (error instanceof ConnectException) {
                            failureCode = "NETWORK_CONNECT_FAILED";
                        }
                        error = error.getCause();
                    }

                    // No network cause matched, so the message text is checked; the generic client
                    // code stays when nothing matches or the message is null.
                    if (failureCode == null) {
                        String message = exception.getMessage();
                        failureCode = "ENROLLMENT_CLIENT_FAILED";
                        if (message != null) {
                            final String REMOTE_REJECTED =
                                    "Enrolamiento rechazado: ";
                            if (message.startsWith(REMOTE_REJECTED)) {
                                String remoteCode = message.substring(
                                                REMOTE_REJECTED.length())
                                        .trim();
                                // The remote code must be 3 to 80 lowercase letters, digits or
                                // underscores; e.g. the prefix followed by " abc_1 " trims to
                                // abc_1 and becomes REMOTE_ABC_1, while "Bad-Code" falls back to
                                // REMOTE_ENROLLMENT_REJECTED.
                                failureCode = remoteCode.matches("^[a-z0-9_]{3,80}$")
                                        ? "REMOTE_" + remoteCode.toUpperCase(Locale.ROOT)
                                        : "REMOTE_ENROLLMENT_REJECTED";
                            } else if (message.contains("Contexto de estación no disponible")) {
                                failureCode = "STATION_CONTEXT_UNAVAILABLE";
                            } else if (message.contains("Identidad de artefacto no vinculada")) {
                                failureCode = "ARTIFACT_BINDING_INVALID";
                            } else if (message.contains("Token de enrolamiento invalido")
                                    || message.contains("Token temporal inv\u00e1lido")) {
                                failureCode = "ENROLLMENT_TOKEN_INVALID";
                            } else if (message.contains("Nonce invalido")) {
                                failureCode = "ENROLLMENT_NONCE_INVALID";
                            } else if (message.contains("Respuesta MDM demasiado grande")) {
                                failureCode = "REMOTE_RESPONSE_TOO_LARGE";
                            }
                        }
                    }

                    String normalized = "";
                    if (failureCode != null) {
                        normalized = failureCode.trim().toUpperCase(Locale.ROOT);
                    }
                    // Only a code that starts with a letter and has 3 to 100 characters from A–Z,
                    // 0–9 and underscore is stored; REMOTE_ plus an 80-character code is 87
                    // characters, so it passes.
                    String storedCode = normalized.matches("^[A-Z][A-Z0-9_]{2,99}$")
                            ? normalized
                            : "ENROLLMENT_CLIENT_FAILED";
                    // Written with commit, so the stored code is on disk before the failure
                    // callback is posted to the UI thread.
                    activity.stationEnrollment.prefs.edit().putString("last_failure_code", storedCode).commit();
                    activity.runOnUiThread(new ContextRunnable(activity, exception, 2));
                }
                return;
            }
            case 1: {
                MainActivity activity = (MainActivity) context;
                EnrollmentResult result = (EnrollmentResult) argument;
                // Reset before the refresh so the activity no longer treats enrollment as running;
                // the token field is emptied on success and failure alike.
                activity.enrollInProgress = false;
                activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                        | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
                // setTurnScreenOn exists only from API 27, so older versions rely on the cleared
                // window flag alone.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
                    ScreenWakeControl.stopTurningScreenOn(activity);
                }
                activity.enrollmentTokenInput.setText("");
                Toast.makeText(activity,
                        "Dispositivo enrolado en sucursal " + result.admin,
                        Toast.LENGTH_LONG).show();
                activity.refreshStatus();
                return;
            }
            case 2: {
                MainActivity activity = (MainActivity) context;
                Exception exc = (Exception) argument;
                activity.enrollInProgress = false;
                activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                        | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
                    ScreenWakeControl.stopTurningScreenOn(activity);
                }
                activity.enrollmentTokenInput.setText("");
                Toast.makeText(activity,
                        exc.getMessage() == null ? "No se pudo completar el enrolamiento"
                                : exc.getMessage(),
                        Toast.LENGTH_LONG).show();
                activity.refreshStatus();
                return;
            }
            default: {
                RemoteSyncJobService service = (RemoteSyncJobService) context;
                JobParameters params = (JobParameters) argument;
                boolean success = new PolicySyncManager(service).syncOnce();
                // The second argument asks the scheduler to reschedule, so a failed sync is
                // retried and a successful one is not.
                service.jobFinished(params, !success);
                // Only job id 4100 schedules the next sync job itself after a success; other job
                // ids just finish.
                if (success && params.getJobId() == 4100) {
                    DeviceUtils.scheduleSyncJob(service);
                }
            }
        }
    }
}
