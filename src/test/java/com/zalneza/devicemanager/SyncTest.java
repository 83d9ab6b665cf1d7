/*
 * Robolectric tests for syncing with the MDM server. They cover a manual refresh that applies
 * policy v2, RemoteSyncJobService running queued commands and uploading the recovery audit, and
 * one-shot remote kiosk tokens. They also cover DebuggingWindowJobService closing an expired
 * window and a private APK install command. Tests prepare the server and phone through Phone,
 * queue work on the server, run the activity or job service, and wait with Phone.await. They then
 * check the outcomes the server recorded and the device policy state; code reads each command's
 * outcome back from the server's results map.
 */
package com.zalneza.devicemanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.admin.DevicePolicyManager;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Intent;
import android.os.UserManager;

import app.mdm.EnrollmentResult;
import app.mdm.KioskStore;
import app.mdm.LockChecker;

import com.zalneza.devicemanager.admin.CapressoDeviceAdminReceiver;

import java.time.Instant;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import standin.MdmServerStandIn;

@RunWith(RobolectricTestRunner.class)
public class SyncTest {
    /**
     * The same policy id Phone.installPolicy uses, so later setPolicy calls replace that policy
     * with a newer version.
     */
    private static final String POLICY_ID = "0f8fad5b-d9cb-469f-a165-70867728950e";

    private static DevicePolicyManager dpm() {
        return Phone.app().getSystemService(DevicePolicyManager.class);
    }

    private static ComponentName admin() {
        return CapressoDeviceAdminReceiver.componentName(Phone.app());
    }

    /**
     * Owner, enrolled, one installed app and a v1 policy allowing it. Tests raise the policy
     * version from here.
     */
    private static MdmServerStandIn enrolledWithPolicy() throws Exception {
        MdmServerStandIn server = Phone.ownedPhone();
        Phone.enrolled(server);
        Phone.installApp("com.example.a", "a");
        Phone.installPolicy(server, true, List.of("com.example.a"));
        return server;
    }

    @Test
    public void refreshButtonSyncsAndReports() throws Exception {
        MdmServerStandIn server = enrolledWithPolicy();
        String outlook = "com.microsoft.office.outlook";
        // v2 adds an account name for the second package and low password complexity. The checks
        // below find both applied through DevicePolicyManager.
        server.setPolicy(POLICY_ID, 2, true, List.of("com.example.a", outlook), true, "ana@acme.example", "low", true);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.refreshButton.performClick();
        // The button stays disabled while the sync runs in the background, and its re-enabling
        // marks the end of the sync.
        assertFalse(activity.refreshButton.isEnabled());
        Phone.await(() -> activity.refreshButton.isEnabled());
        assertEquals("Estado actualizado desde Acme MDM", ShadowToast.getTextOfLatestToast());
        String report = activity.statusText.getText().toString();
        assertTrue(report, report.contains("Política firmada: v2 activa\nCumplimiento política firmada: sí"));
        assertTrue(report.contains("Última sincronización remota: "));
        assertEquals("ana@acme.example", dpm().getApplicationRestrictions(admin(), outlook)
                .getString("com.microsoft.intune.mam.AllowedAccountUPNs"));
        assertEquals(DevicePolicyManager.PASSWORD_COMPLEXITY_LOW, dpm().getRequiredPasswordComplexity());
        // A lock reset token must also exist after the sync.
        assertNotNull(new LockChecker(Phone.app(), 1).loadResetToken());
    }

    /**
     * Formats a command's recorded outcome as result:code, for example succeeded:POLICY_SYNCED. It
     * throws if the server holds no result for that id.
     */
    private static String code(MdmServerStandIn server, String commandId) throws Exception {
        JSONObject result = server.results.get(commandId);
        return result.getString("result") + ":" + result.getJSONObject("detail").getString("code");
    }

    @Test
    public void remoteSyncJobAppliesThePolicyRunsEachCommandAndUploadsTheAudit() throws Exception {
        MdmServerStandIn server = enrolledWithPolicy();
        server.setPolicy(POLICY_ID, 2, true, List.of("com.example.a"), true);
        // Recovery is prepared before RECOVER_SCREEN_LOCK is queued. An audit record without
        // uploaded_at is stored for the job to upload; its reason hash is 64 hex characters.
        new LockChecker(Phone.app(), 1).prepareRecovery();
        Phone.prefs("capresso_emergency_recovery_audit").edit().putString("request_id", "7d444840-9dc0-11d1-b245-5ffdce74fad2")
                .putLong("used_at", 1_700_000_000_000L).putString("reason_sha256", "ab".repeat(32)).commit();
        // Every command expires ten minutes from now except the last, which expired five seconds
        // ago and must be rejected rather than run.
        Instant later = Instant.now().plusSeconds(600);
        String sync = server.queueCommand("SYNC_POLICY", "{}", later);
        String lock = server.queueCommand("LOCK_NOW", "{}", later);
        String recover = server.queueCommand("RECOVER_SCREEN_LOCK", "{\"temporary_pin\":\"123456\"}", later);
        String debug = server.queueCommand("OPEN_DEBUG_SESSION", "{\"duration_seconds\":600}", later);
        String exit = server.queueCommand("EXIT_KIOSK", "{}", later);
        String enter = server.queueCommand("ENTER_KIOSK", "{}", later);
        String expired = server.queueCommand("LOCK_NOW", "{}", Instant.now().minusSeconds(5));

        RemoteSyncJobService service = Robolectric.setupService(RemoteSyncJobService.class);
        service.onBind(new Intent());
        // onStartJob returning true means the work continues on another thread. Completion is
        // therefore detected by the rescheduled job appearing.
        assertTrue(service.onStartJob(Phone.job(4100)));
        // A successful job 4100 schedules the next one as its last step.
        Phone.await(() -> Phone.app().getSystemService(JobScheduler.class).getPendingJob(4100) != null);
        assertTrue(Phone.prefs("capresso_remote_sync_status").getLong("last_success", 0L) > 0L);

        assertEquals("succeeded:POLICY_SYNCED", code(server, sync));
        assertEquals("succeeded:DEVICE_LOCKED", code(server, lock));
        assertEquals("succeeded:SCREEN_LOCK_RECOVERED", code(server, recover));
        assertEquals("succeeded:DEBUG_SESSION_OPENED", code(server, debug));
        assertEquals("succeeded:KIOSK_EXIT_REQUESTED", code(server, exit));
        assertEquals("succeeded:KIOSK_ENTER_REQUESTED", code(server, enter));
        assertEquals("rejected:COMMAND_EXPIRED", code(server, expired));
        // The lock task packages are the launcher itself plus the one allowed app.
        assertEquals(Set.of(Phone.app().getPackageName(), "com.example.a"),
                new HashSet<>(List.of(dpm().getLockTaskPackages(admin()))));
        assertTrue(dpm().getScreenCaptureDisabled(admin()));
        // Job 4102 is the debugging window's expiry job, left pending by OPEN_DEBUG_SESSION.
        assertNotNull(Phone.app().getSystemService(JobScheduler.class).getPendingJob(4102));
        // ENTER_KIOSK was queued after EXIT_KIOSK, so its action is the one left stored.
        assertEquals("ENTER", Phone.prefs("capresso_remote_kiosk").getString("action", null));
        // The last uploaded recovery event carries the stored request id, and uploaded_at marks
        // the record as sent.
        JSONObject audit = server.recoveryEvents.get(server.recoveryEvents.size() - 1);
        assertEquals("7d444840-9dc0-11d1-b245-5ffdce74fad2", audit.getString("event_id"));
        assertTrue(Phone.prefs("capresso_emergency_recovery_audit").getLong("uploaded_at", 0L) > 0L);
    }

    @Test
    public void remoteKioskIntentNeedsItsOneShotToken() throws Exception {
        Phone.ownedPhone();
        // The token is created before launch and delivered in the starting intent, so the activity
        // acts on it during setup.
        String enter = new KioskStore(Phone.app(), 4).createToken("ENTER");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class,
                new Intent().putExtra("capresso_internal_kiosk_token", enter)).setup().get();
        assertTrue(activity.kioskController.isKioskActive());
        assertTrue(activity.statusText.getText().toString().contains("Control remoto: kiosco activo"));

        // Creating an EXIT token replaces the stored one, so replaying the already used ENTER
        // token changes nothing.
        new KioskStore(Phone.app(), 4).createToken("EXIT");
        activity.onNewIntent(new Intent().putExtra("capresso_internal_kiosk_token", enter));
        assertTrue(activity.kioskController.isKioskActive());
        String exit = new KioskStore(Phone.app(), 4).createToken("EXIT");
        activity.onNewIntent(new Intent().putExtra("capresso_internal_kiosk_token", exit));
        assertFalse(activity.kioskController.isKioskActive());
        assertEquals("Control remoto: kiosco suspendido", activity.remoteNotice);

        // An OPEN_DEBUG_SETTINGS token opens developer options instead of changing kiosk state.
        String debug = new KioskStore(Phone.app(), 4).createToken("OPEN_DEBUG_SETTINGS");
        activity.onNewIntent(new Intent().putExtra("capresso_internal_kiosk_token", debug));
        assertEquals("android.settings.APPLICATION_DEVELOPMENT_SETTINGS",
                shadowOf(activity).getNextStartedActivity().getAction());
    }

    @Test
    public void debuggingWindowClosesWhenTheExpiryJobRuns() throws Exception {
        Phone.ownedPhone();
        // Screen capture and debugging are blocked first so the test can see the window lift both
        // restrictions and the job restore them.
        dpm().setScreenCaptureDisabled(admin(), true);
        dpm().addUserRestriction(admin(), UserManager.DISALLOW_DEBUGGING_FEATURES);
        // A 300-second window that began 301 seconds ago is already expired when opened. Opening
        // it still lifts both restrictions until the job runs.
        new EnrollmentResult(Phone.app(), 0).openDebuggingWindow(300, Instant.now().minusSeconds(301));
        UserManager users = Phone.app().getSystemService(UserManager.class);
        assertFalse(users.hasUserRestriction(UserManager.DISALLOW_DEBUGGING_FEATURES));
        assertFalse(dpm().getScreenCaptureDisabled(admin()));

        DebuggingWindowJobService service = Robolectric.setupService(DebuggingWindowJobService.class);
        service.onBind(new Intent());
        // The job restores both restrictions, leaves no pending job 4102 and clears the window's
        // preferences. It works off the main thread, hence the waits.
        service.onStartJob(Phone.job(4102));
        Phone.await(() -> users.hasUserRestriction(UserManager.DISALLOW_DEBUGGING_FEATURES));
        Phone.await(() -> Phone.app().getSystemService(JobScheduler.class).getPendingJob(4102) == null);
        assertTrue(Phone.prefs("capresso_debugging_window").getAll().isEmpty());
        assertTrue(dpm().getScreenCaptureDisabled(admin()));
    }

    @Test
    public void privateApkDownloadsInstallsAndItsResultShows() throws Exception {
        MdmServerStandIn server = Phone.ownedPhone();
        Phone.enrolled(server);
        // The APK and its PKCS12 keystore are read from target/, where the build must have placed
        // them. The keystore password is private and the certificate alias is app.
        byte[] apk = java.nio.file.Files.readAllBytes(java.nio.file.Paths.get("target/private-app.apk"));
        java.security.KeyStore keys = java.security.KeyStore.getInstance("PKCS12");
        try (java.io.InputStream input = new java.io.FileInputStream("target/private-app.p12")) {
            keys.load(input, "private".toCharArray());
        }
        // The signer hash is the SHA-256 hex of the certificate's DER encoding, the same form the
        // manifest's signing_cert_sha256 uses.
        String signer = app.mdm.DeviceUtils.sha256Hex(keys.getCertificate("app").getEncoded());
        JSONObject manifest = new JSONObject().put("schema_version", 1).put("package_name", "com.example.pay")
                .put("version_code", 7).put("version_name", "7.0").put("sha256", app.mdm.DeviceUtils.sha256Hex(apk))
                .put("signing_cert_sha256", signer).put("size_bytes", apk.length).put("min_sdk", 21)
                .put("abis", new org.json.JSONArray()).put("mandatory", true).put("rollout_percent", 100)
                .put("release_action", "publish");
        // The command carries the served download URL, a download token and the manifest, and it
        // expires in ten minutes.
        String install = server.queueCommand("INSTALL_APP", new JSONObject()
                .put("download_url", server.serveApk(apk, "com.example.pay", signer))
                .put("download_token", server.downloadToken()).put("manifest", manifest).toString(),
                Instant.now().plusSeconds(600));

        RemoteSyncJobService service = Robolectric.setupService(RemoteSyncJobService.class);
        service.onBind(new Intent());
        service.onStartJob(Phone.job(4101));
        // The installer answers through the intent the app handed to the session; the receiver
        // reports that as the command's second result.
        Phone.await(() -> server.results.containsKey(install) && server.results.get(install).optInt("sequence") == 2);
        assertEquals("succeeded:APK_INSTALLED", code(server, install));
        // The app's own stored command record also reaches sequence 2, so the install result was
        // recorded locally as well as on the server.
        assertEquals(2, new KioskStore(Phone.app(), 0).findCommand(install).sequence);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // A freshly built activity reports the installed APK by package and version in its status.
        assertTrue(activity.statusText.getText().toString().contains("APK privada: com.example.pay v7 instalada"));
    }
}
