/*
 * Robolectric tests of PolicyVerifier states and refusals, manifest and install request parsing,
 * rollout membership, applyEnvelope outcomes and idempotent command retry. Envelopes and command
 * results come from the server that Host.server() returns; setPolicy chooses what signedEnvelope
 * signs, and each test that sets a policy calls clearPolicy at its end. Negative cases change one
 * field of a signed envelope or valid manifest, so each assertion pins which check reports that
 * change.
 */
package app.mdm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.admin.DevicePolicyManager;
import android.content.Context;
import android.content.SharedPreferences;

import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.Host;
import standin.MdmServerStandIn;

@RunWith(RobolectricTestRunner.class)
public class PolicyRulesTest {
    private static final String POLICY_ID = "0f8fad5b-d9cb-469f-a165-70867728950e";

    private static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * Reparses the text and changes only that copy, so one signed envelope can feed many
     * independent negative cases.
     */
    private static String edited(String envelope, Consumer<JSONObject> change) throws Exception {
        JSONObject json = new JSONObject(envelope);
        change.accept(json);
        return json.toString();
    }

    /**
     * Returns the message thrown by verifyPolicy under the server's own key id and SPKI;
     * SecurityException counts too, being a RuntimeException.
     */
    private static String message(String envelope, MdmServerStandIn server, long now) {
        return assertThrows(RuntimeException.class,
                () -> PolicyVerifier.verifyPolicy(envelope, server.policyKeyId(), server.policyPublicSpki(), now)).getMessage();
    }

    @Test
    public void verifierStatesAndRefusals() throws Exception {
        MdmServerStandIn server = Host.server();
        // The packages go in as b before a, and the assertion below expects the verified policy to
        // list them sorted.
        server.setPolicy(POLICY_ID, 3, true, List.of("com.example.b", "com.example.a"), true);
        String envelope = server.signedEnvelope();
        JSONObject json = new JSONObject(envelope);
        long issued = json.getLong("issued_at");
        SignedEnvelope valid = PolicyVerifier.verifyPolicy(envelope, server.policyKeyId(), server.policyPublicSpki(), issued);
        assertEquals(1, valid.status);
        assertEquals(3, valid.version);
        assertEquals(List.of("com.example.a", "com.example.b"), List.of(valid.policy.allowedPackages));
        long expires = json.getLong("expires_at");
        // expires_at itself still counts as valid (status 1); one second later is grace (2), and
        // one second past grace_until is 3.
        assertEquals(1, PolicyVerifier.verifyPolicy(envelope, server.policyKeyId(), server.policyPublicSpki(), expires).status);
        assertEquals(2, PolicyVerifier.verifyPolicy(envelope, server.policyKeyId(), server.policyPublicSpki(), expires + 1).status);
        assertEquals(3, PolicyVerifier.verifyPolicy(envelope, server.policyKeyId(), server.policyPublicSpki(),
                json.getLong("grace_until") + 1).status);

        // A verification clock 301 seconds before issued_at is refused as issued in the future;
        // messages are compared as exact text.
        assertEquals("Política emitida en el futuro", message(envelope, server, issued - 301));
        // Only this case demands SecurityException, raised when the trusted key id passed in is
        // not the server's.
        assertEquals("Firmante de política no confiable", assertThrows(SecurityException.class,
                () -> PolicyVerifier.verifyPolicy(envelope, "other", server.policyPublicSpki(), issued)).getMessage());
        assertEquals("Campos de sobre no permitidos", message(edited(envelope, j -> put(j, "extra", 1)), server, issued));
        // Editing the payload after signing is caught as a payload hash mismatch.
        assertEquals("Hash de política inválido", message(edited(envelope, j -> put(j.optJSONObject("payload")
                .optJSONObject("kiosk"), "packages", new JSONArray(List.of("com.example.a")))), server, issued));
        // version sits outside the payload, so changing it is reported as a bad signature, not a
        // bad hash.
        assertEquals("Firma de política inválida", message(edited(envelope, j -> put(j, "version", 4)), server, issued));
        // Emptying the list is reported as a kiosk without allowlist, not as the hash mismatch it
        // also causes, so that rule is checked first.
        assertEquals("Kiosco sin allowlist", message(edited(envelope, j -> put(j.optJSONObject("payload")
                .optJSONObject("kiosk"), "packages", new JSONArray())), server, issued));
        // Likewise a schema_version 2 payload with an unacceptable allowed_account_upn under
        // managed_apps gets its own content message.
        assertEquals("Configuración administrada de Outlook inválida", message(edited(envelope, j -> {
            JSONObject payload = j.optJSONObject("payload");
            put(payload, "schema_version", 2);
            JSONObject outlook = new JSONObject();
            put(outlook, "allowed_account_upn", "ana@other.example");
            JSONObject managed = new JSONObject();
            put(managed, "outlook", outlook);
            put(payload, "managed_apps", managed);
        }), server, issued));
        server.clearPolicy();
    }

    /**
     * org.json's put declares a checked JSONException, which Consumer lambdas cannot throw;
     * AssertionError still fails the test.
     */
    private static void put(JSONObject json, String key, Object value) {
        try {
            json.put(key, value);
        } catch (Exception exception) {
            throw new AssertionError(exception);
        }
    }

    /**
     * A manifest that parses: lowercase 64-character hex digests, ABIs ordered arm64-v8a then
     * x86_64, a nonblank version name, release_action publish.
     */
    private static JSONObject manifest() throws Exception {
        return new JSONObject().put("schema_version", 1).put("package_name", "com.example.pay").put("version_code", 7)
                .put("version_name", "7.0").put("sha256", "ab".repeat(32)).put("signing_cert_sha256", "cd".repeat(32))
                .put("size_bytes", 1000).put("min_sdk", 26).put("abis", new JSONArray(List.of("arm64-v8a", "x86_64")))
                .put("mandatory", false).put("rollout_percent", 100).put("release_action", "publish");
    }

    @Test
    public void releaseManifestAndInstallPayloadRules() throws Exception {
        ApkDescriptor descriptor = ApkDescriptor.parse(manifest().toString());
        assertEquals(List.of("arm64-v8a", "x86_64"), descriptor.abis);
        // Each variant must fail with APK_MANIFEST_INVALID: reversed ABIs, an unknown key, an
        // unknown action, a blank version name, uppercase hex.
        for (Consumer<JSONObject> bad : List.<Consumer<JSONObject>>of(
                j -> put(j, "abis", new JSONArray(List.of("x86_64", "arm64-v8a"))),
                j -> put(j, "extra", true),
                j -> put(j, "release_action", "delete"),
                j -> put(j, "version_name", "  "),
                j -> put(j, "sha256", "AB".repeat(32)))) {
            JSONObject json = manifest();
            bad.accept(json);
            assertEquals("APK_MANIFEST_INVALID", assertThrows(IllegalArgumentException.class,
                    () -> ApkDescriptor.parse(json.toString())).getMessage());
        }
        // The accepted URL is https with no query; the variants below change the host, add a query
        // or use http, and each is refused.
        String url = "https://mdm-api-oficial-candidate.lumen.example/api/v1/device/apps/download/"
                + "3f2504e0-4f89-41d3-9a0c-0305e82c3301";
        JSONObject request = new JSONObject().put("download_url", url).put("download_token", "ag1_" + "x".repeat(43))
                .put("manifest", manifest());
        assertEquals(url, EnrollmentResult.parseRemoteInstallRequest(request.toString()).context);
        for (String bad : List.of(url.replace("lumen.example", "evil.example"), url + "?x=1", url.replace("https", "http"))) {
            assertEquals("REMOTE_INSTALL_PAYLOAD_INVALID", assertThrows(IllegalArgumentException.class,
                    () -> EnrollmentResult.parseRemoteInstallRequest(new JSONObject(request.toString())
                            .put("download_url", bad).toString())).getMessage());
        }
        // request changes in place only now, after the loop used copies; min_sdk 5 voids the whole
        // request with the payload code.
        request.getJSONObject("manifest").put("min_sdk", 5);
        assertEquals("REMOTE_INSTALL_PAYLOAD_INVALID", assertThrows(IllegalArgumentException.class,
                () -> EnrollmentResult.parseRemoteInstallRequest(request.toString())).getMessage());
    }

    @Test
    public void rolloutNeedsANewerCompatibleReleaseAndKeepsIncludedDevices() throws Exception {
        ApkDescriptor all = ApkDescriptor.parse(manifest().toString());
        String device = "3f2504e0-4f89-41d3-9a0c-0305e82c3301";
        // Against version_code 7, min_sdk 26 and ABIs arm64-v8a and x86_64, arguments 6, 30 and
        // x86_64 pass; each next line changes one: a blank device id, 7 (equal to version_code),
        // 25 (below min_sdk), an unlisted ABI, rollout_percent 0.
        assertTrue(DeviceUtils.isInRollout(all, device, 6, 30, List.of("x86_64")));
        assertFalse(DeviceUtils.isInRollout(all, " ", 6, 30, List.of("x86_64")));
        assertFalse(DeviceUtils.isInRollout(all, device, 7, 30, List.of("x86_64")));
        assertFalse(DeviceUtils.isInRollout(all, device, 6, 25, List.of("x86_64")));
        assertFalse(DeviceUtils.isInRollout(all, device, 6, 30, List.of("armeabi-v7a")));
        assertFalse(DeviceUtils.isInRollout(ApkDescriptor.parse(manifest().put("rollout_percent", 0).toString()),
                device, 6, 30, List.of("x86_64")));
        boolean included = false;
        // Sweeps rollout_percent 1 to 100; the assertion fails if the device drops out after being
        // in at a lower percent.
        for (int percent = 1; percent <= 100; percent++) {
            boolean now = DeviceUtils.isInRollout(ApkDescriptor.parse(manifest().put("rollout_percent", percent).toString()),
                    device, 6, 30, List.of("x86_64"));
            assertTrue("a device once included stays included at " + percent, now || !included);
            included = now;
        }
    }

    /**
     * Wraps an envelope into the EnrollmentResult that applyEnvelope takes, with the given time
     * and an empty list.
     */
    private static EnrollmentResult response(String envelope, Instant at) {
        return new EnrollmentResult(at, new MdmClient(envelope), new ArrayList<>());
    }

    private static String rejection(PolicySyncManager sync, String envelope, Instant at) {
        return assertThrows(SecurityException.class, () -> sync.applyEnvelope(response(envelope, at))).getMessage();
    }

    @Test
    public void applyEnvelopeOutcomesAndRollback() throws Exception {
        MdmServerStandIn server = Host.server();
        Host.makeDeviceOwner(app());
        new DevicePolicyController(app(), 3).saveTrustedSigner(server.policyKeyId(), server.policyPublicSpki());
        SharedPreferences store = app().getSharedPreferences("capresso_signed_policy", Context.MODE_PRIVATE);
        PolicySyncManager sync = new PolicySyncManager(app());
        Instant now = Instant.now();

        server.setPolicy(POLICY_ID, 3, false, List.of(), true);
        String upgrade = server.signedEnvelope();
        // The pause gives version 2 an issued_at at least a second after version 3's, so the later
        // upgrade carries the older issue time.
        Thread.sleep(1000);
        server.setPolicy(POLICY_ID, 2, false, List.of(), true);
        String installed = server.signedEnvelope();
        sync.applyEnvelope(response(installed, now));
        assertEquals(installed, store.getString("active_envelope", null));
        // Reapplying the identical envelope changes nothing, so previous_envelope stays unset.
        sync.applyEnvelope(response(installed, now));
        assertNull(store.getString("previous_envelope", null));

        // 200,000 seconds on, the stored envelope is no longer active and is refused.
        assertEquals("Política rechazada: REJECT_NOT_ACTIVE", rejection(sync, installed, now.plusSeconds(200_000)));
        server.setPolicy("7d444840-9dc0-11d1-b245-5ffdce74fad2", 3, false, List.of(), true);
        // A different policy id, a lower version, and the same version with the last setPolicy
        // flag flipped give the three rejections below in turn.
        assertEquals("Política rechazada: REJECT_POLICY_CHANGE", rejection(sync, server.signedEnvelope(), now));
        server.setPolicy(POLICY_ID, 1, false, List.of(), true);
        assertEquals("Política rechazada: REJECT_DOWNGRADE", rejection(sync, server.signedEnvelope(), now));
        server.setPolicy(POLICY_ID, 2, false, List.of(), false);
        assertEquals("Política rechazada: REJECT_VERSION_CONFLICT", rejection(sync, server.signedEnvelope(), now));
        // None of the four rejections replaced the active envelope.
        assertEquals(installed, store.getString("active_envelope", null));
        // A higher version signed before the installed one is still an upgrade.
        sync.applyEnvelope(response(upgrade, now));
        assertEquals(upgrade, store.getString("active_envelope", null));

        // Without device owner even a valid version 4 is refused, and the store still holds the
        // version 3 envelope.
        shadowOf(app().getSystemService(DevicePolicyManager.class)).setDeviceOwner(null);
        server.setPolicy(POLICY_ID, 4, false, List.of(), true);
        assertThrows(SecurityException.class, () -> sync.applyEnvelope(response(server.signedEnvelope(), now)));
        assertEquals(upgrade, store.getString("active_envelope", null));
        // After wiping the store and saving the signer again, the first envelope is also refused
        // and nothing becomes active.
        store.edit().clear().commit();
        new DevicePolicyController(app(), 3).saveTrustedSigner(server.policyKeyId(), server.policyPublicSpki());
        assertThrows(SecurityException.class, () -> sync.applyEnvelope(response(installed, now)));
        assertNull(store.getString("active_envelope", null));
        server.clearPolicy();
    }

    /**
     * Each run uses a fresh UUID expiring in 60 seconds and returns what the server received as
     * result:code, for example rejected:COMMAND_UNSUPPORTED.
     */
    private static String run(PolicySyncManager sync, MdmServerStandIn server, String deviceId, String type,
            String payload) throws Exception {
        String id = java.util.UUID.randomUUID().toString();
        sync.executeCommand(deviceId, "capresso_device_identity_v1",
                new ServerCommand(id, type, payload, Instant.now().plusSeconds(60)), Instant.now());
        JSONObject result = server.results.get(id);
        return result.getString("result") + ":" + result.getJSONObject("detail").getString("code");
    }

    @Test
    public void commandRulesAndIdempotentRetry() throws Exception {
        MdmServerStandIn server = Host.server();
        Host.makeDeviceOwner(app());
        String token = "ce1_" + "Q".repeat(43);
        server.addToken(token);
        // Enrolment with the registered token yields the device id that is then saved with status
        // activo.
        EnrollmentResult enrolled = new MdmClient(0).enroll(token, "ADB", "uid", new MdmClient(app()), null);
        String deviceId = (String) enrolled.context;
        new KioskStore(app(), 1).saveDevice(deviceId, "activo");
        PolicySyncManager sync = new PolicySyncManager(app());

        // A numeric PIN is rejected as no recovery token is active; a PIN with letters and a debug
        // session end as failed instead.
        assertEquals("rejected:RECOVERY_TOKEN_INACTIVE", run(sync, server, deviceId, "RECOVER_SCREEN_LOCK", "{\"temporary_pin\":\"123456\"}"));
        assertEquals("failed:COMMAND_APPLY_FAILED", run(sync, server, deviceId, "RECOVER_SCREEN_LOCK", "{\"temporary_pin\":\"12ab56\"}"));
        assertEquals("failed:COMMAND_APPLY_FAILED", run(sync, server, deviceId, "OPEN_DEBUG_SESSION", "{\"duration_seconds\":60}"));
        assertEquals("rejected:KIOSK_POLICY_REQUIRED", run(sync, server, deviceId, "ENTER_KIOSK", "{}"));
        assertEquals("rejected:COMMAND_UNSUPPORTED", run(sync, server, deviceId, "FORMAT_DISK", "{}"));

        String id = "6ba7b810-9dad-11d1-80b4-00c04fd430c8";
        ServerCommand lock = new ServerCommand(id, "LOCK_NOW", "{}", Instant.now().plusSeconds(60));
        sync.executeCommand(deviceId, "capresso_device_identity_v1", lock, Instant.now());
        // Overwriting the finished command's stored result with code STORED and rerunning the same
        // id must resend that result, not execute LOCK_NOW again.
        new KioskStore(app(), 0).recordResult(id, 1, "failed", "{\"code\":\"STORED\"}", 0L);
        sync.executeCommand(deviceId, "capresso_device_identity_v1", lock, Instant.now());
        assertEquals("STORED", server.results.get(id).getJSONObject("detail").getString("code"));
        assertNotNull(new KioskStore(app(), 0).findCommand(id));
    }
}
