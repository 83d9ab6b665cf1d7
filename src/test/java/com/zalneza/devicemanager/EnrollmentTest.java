/*
 * Robolectric tests of enrolment from three entry points: a token typed into MainActivity, station
 * broadcasts whose actions start with STATION, and the setup wizard's QR compliance step in
 * ProvisioningActivity. Each test starts from Phone.ownedPhone() and registers tokens on the
 * returned server; the After method resets enrolment refusal so one test's refusal does not reach
 * the next. Enrolment runs in the background, so tests await enrollInProgress clearing or the
 * activity finishing before reading the server's enrollments, toasts and preferences.
 */
package com.zalneza.devicemanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.admin.DevicePolicyManager;
import android.app.job.JobScheduler;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.PersistableBundle;

import com.zalneza.devicemanager.admin.CapressoDeviceAdminReceiver;

import java.io.File;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import standin.MdmServerStandIn;

@RunWith(RobolectricTestRunner.class)
public class EnrollmentTest {
    private static final String STATION = "com.zalneza.devicemanager.action.STATION_";

    @After
    public void serverBackToNormal() throws Exception {
        standin.Host.server().refuseEnrollment(null);
    }

    /**
     * Builds a set-up MainActivity, types the token and clicks enrol without waiting; callers
     * await enrollInProgress themselves.
     */
    private static MainActivity typeAndEnroll(String token) throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.enrollmentTokenInput.setText(token);
        activity.enrollButton.performClick();
        return activity;
    }

    @Test
    public void typedTokenEnrolsThroughTheMdm() throws Exception {
        MdmServerStandIn server = Phone.ownedPhone();
        server.addToken(Phone.TOKEN);
        // The padded token still enrols, so surrounding spaces are trimmed first.
        MainActivity activity = typeAndEnroll("  " + Phone.TOKEN + " ");
        Phone.await(() -> !activity.enrollInProgress);
        String deviceId = server.enrollments.get(server.enrollments.size() - 1);
        assertTrue(activity.statusText.getText().toString().contains("Dispositivo MDM: " + deviceId + "\nEstado MDM: activo"));
        assertEquals("Dispositivo enrolado en sucursal Sucursal Centro", ShadowToast.getTextOfLatestToast());
        // After success the enrol button stays disabled and job 4101, one of the sync jobs, is
        // pending.
        assertFalse(activity.enrollButton.isEnabled());
        assertTrue(Phone.app().getSystemService(JobScheduler.class).getPendingJob(4101) != null);
    }

    @Test
    public void malformedTokenAndServerRefusal() throws Exception {
        MdmServerStandIn server = Phone.ownedPhone();
        typeAndEnroll("ce1_short");
        // The short token is refused with a toast that is already shown when the click returns,
        // with no await.
        assertEquals("Token temporal inválido", ShadowToast.getTextOfLatestToast());

        server.addToken(Phone.TOKEN);
        // A server refusal with bad_token is stored as REMOTE_BAD_TOKEN, reported by STATUS as
        // NOT_ENROLLED|REMOTE_BAD_TOKEN, and leaves the button enabled for another try.
        server.refuseEnrollment("bad_token");
        MainActivity activity = typeAndEnroll(Phone.TOKEN);
        Phone.await(() -> !activity.enrollInProgress);
        assertEquals("REMOTE_BAD_TOKEN", Phone.prefs("capresso_pending_provisioning").getString("last_failure_code", null));
        assertEquals("NOT_ENROLLED|REMOTE_BAD_TOKEN", Phone.send(new Intent(STATION + "STATUS")));
        assertTrue(activity.enrollButton.isEnabled());
    }

    /** The installed artifact as the station measures it: APK bytes and one signer. */
    static Intent stationEnroll(String token) throws Exception {
        // Points sourceDir at a temporary file with known bytes and sets one fixed signature with
        // signingInfo cleared, so the extras' digests match what the receiver measures.
        File apk = File.createTempFile("installed", ".apk");
        Files.write(apk.toPath(), "installed base apk".getBytes());
        PackageInfo own = shadowOf(Phone.app().getPackageManager())
                .getInternalMutablePackageInfo(Phone.app().getPackageName());
        own.applicationInfo.sourceDir = apk.getPath();
        Phone.app().getApplicationInfo().sourceDir = apk.getPath();
        own.signatures = new Signature[] {new Signature(new byte[] {1, 2, 3})};
        own.signingInfo = null;
        MessageDigest sha = MessageDigest.getInstance("SHA-256");
        // The artifact digest goes in uppercase hex and the order id as an uppercase UUID, yet
        // enrolment is accepted, so neither must be lowercase.
        return new Intent(STATION + "ENROLL")
                .putExtra("capresso_artifact_sha256", StationProvisioningReceiver.toHex(sha.digest(Files.readAllBytes(apk.toPath()))).toUpperCase())
                .putExtra("capresso_package_name", Phone.app().getPackageName())
                .putExtra("capresso_version_code", own.getLongVersionCode())
                .putExtra("capresso_signing_cert_sha256", StationProvisioningReceiver.toHex(sha.digest(new byte[] {1, 2, 3})))
                .putExtra("capresso_enrollment_token", token)
                .putExtra("capresso_station_order_id", "3F2504E0-4F89-41D3-9A0C-0305E82C3301")
                .putExtra("capresso_station_serial_sha256", "ab".repeat(32))
                .putExtra("capresso_station_profile_code", "KIOSK-A")
                .putExtra("capresso_station_id", "station-7");
    }

    @Test
    public void adbStationEnrolsTrustsSyncsAndFinalizes() throws Exception {
        MdmServerStandIn server = Phone.ownedPhone();
        server.addToken(Phone.TOKEN);
        // Trusting a signer before enrolment is refused.
        assertEquals("ACTIVE_ENROLLMENT_REQUIRED", Phone.send(new Intent(STATION + "TRUST_POLICY_SIGNER")));
        assertEquals("TOKEN_ACCEPTED", Phone.send(stationEnroll(Phone.TOKEN)));
        // Acceptance starts an activity with the same ENROLL action; the test feeds that intent to
        // MainActivity, which records the method as STATION_ADB.
        Intent launch = shadowOf(Phone.app()).getNextStartedActivity();
        assertEquals(STATION + "ENROLL", launch.getAction());

        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        assertEquals("STATION_ADB", activity.enrollmentMethod);
        Phone.await(() -> !activity.enrollInProgress);
        String deviceId = server.enrollments.get(server.enrollments.size() - 1);
        assertEquals("ENROLLED_ACTIVE|" + deviceId, Phone.send(new Intent(STATION + "STATUS")));
        // A second ENROLL after success answers ALREADY_ENROLLED, and the pending provisioning
        // store is empty by then.
        assertEquals("ALREADY_ENROLLED", Phone.send(stationEnroll(Phone.TOKEN)));
        assertTrue(Phone.prefs("capresso_pending_provisioning").getAll().isEmpty());

        Intent trust = new Intent(STATION + "TRUST_POLICY_SIGNER")
                .putExtra("capresso_policy_key_id", server.policyKeyId())
                .putExtra("capresso_policy_public_spki", server.policyPublicSpki());
        assertEquals("POLICY_SIGNER_TRUSTED", Phone.send(trust));
        // trust changes in place: another key id conflicts with the trusted one, and with that key
        // id kept, a short SPKI yields REJECTED rather than CONFLICT, so the key is validated
        // before the conflict check.
        assertEquals("POLICY_SIGNER_CONFLICT", Phone.send(trust.putExtra("capresso_policy_key_id", "other-key")));
        assertEquals("POLICY_SIGNER_REJECTED", Phone.send(trust.putExtra("capresso_policy_public_spki", "short")));

        server.setPolicy("0f8fad5b-d9cb-469f-a165-70867728950e", 1, false, List.of(), true);
        // Once the server has a policy, SYNC succeeds and FINALIZE_ADB applies the debugging
        // restriction.
        assertEquals("SYNC_OK", Phone.send(new Intent(STATION + "SYNC")));
        assertEquals("DEBUGGING_RESTRICTION_APPLIED", Phone.send(new Intent(STATION + "FINALIZE_ADB")));
        // An unknown action sent straight to StationProvisioningReceiver by class name answers
        // ACTION_REJECTED.
        assertEquals("ACTION_REJECTED", Phone.send(new Intent(STATION + "UNKNOWN")
                .setClassName(Phone.app(), StationProvisioningReceiver.class.getName())));
    }

    @Test
    public void deviceAdminReceiverAndQrProvisioning() throws Exception {
        MdmServerStandIn server = Phone.ownedPhone();
        CapressoDeviceAdminReceiver receiver = new CapressoDeviceAdminReceiver();
        receiver.onEnabled(Phone.app(), new Intent());
        // Enabling the admin shows a toast, and a disable request returns a warning text naming a
        // laboratory procedure.
        assertEquals("Administración Acme MDM", ShadowToast.getTextOfLatestToast());
        assertTrue(receiver.onDisableRequested(Phone.app(), new Intent()).toString().contains("procedimiento de laboratorio"));

        // The setup wizard hands the admin extras bundle to the compliance activity itself.
        PersistableBundle extras = new PersistableBundle();
        // Dropping the first character malforms the token, so the compliance activity finishes
        // with RESULT_CANCELED.
        extras.putString("capresso_enrollment_token", Phone.TOKEN.substring(1));
        ProvisioningActivity refused = Robolectric.buildActivity(ProvisioningActivity.class, new Intent(
                DevicePolicyManager.ACTION_ADMIN_POLICY_COMPLIANCE)
                .putExtra(DevicePolicyManager.EXTRA_PROVISIONING_ADMIN_EXTRAS_BUNDLE, extras)).setup().get();
        Phone.await(refused::isFinishing);
        assertEquals(Activity.RESULT_CANCELED, shadowOf(refused).getResultCode());
        // The count taken here is the baseline for the single enrolment the full token must add.
        int enrolments = server.enrollments.size();

        server.addToken(Phone.TOKEN);
        // The same extras bundle is reused with the full token.
        extras.putString("capresso_enrollment_token", Phone.TOKEN);
        ProvisioningActivity activity = Robolectric.buildActivity(ProvisioningActivity.class, new Intent(
                DevicePolicyManager.ACTION_ADMIN_POLICY_COMPLIANCE)
                .putExtra(DevicePolicyManager.EXTRA_PROVISIONING_ADMIN_EXTRAS_BUNDLE, extras)).setup().get();
        Phone.await(activity::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals(enrolments + 1, server.enrollments.size());
        assertEquals("activo", Phone.prefs("capresso_device_registration").getString("device_status", null));
        assertTrue(Phone.prefs("capresso_pending_provisioning").getAll().isEmpty());
        DevicePolicyManager dpm = Phone.app().getSystemService(DevicePolicyManager.class);
        // Screen capture being disabled on the admin component shows device-owner policies were
        // applied during activation.
        assertTrue(dpm.getScreenCaptureDisabled(CapressoDeviceAdminReceiver.componentName(Phone.app())));

        // The provisioning-complete callback reads the same extras and records QR as the method in
        // the pending provisioning store, which the successful compliance run had left empty.
        receiver.onProfileProvisioningComplete(Phone.app(), new Intent()
                .putExtra(DevicePolicyManager.EXTRA_PROVISIONING_ADMIN_EXTRAS_BUNDLE, extras));
        assertEquals("QR", Phone.prefs("capresso_pending_provisioning").getString("method", null));
    }
}
