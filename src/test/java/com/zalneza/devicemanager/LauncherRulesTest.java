/*
 * Robolectric tests for four things: the launcher's rules for a stored layout, the one-shot remote
 * kiosk token, enrolment failure codes, and the station provisioning receiver's checks. Each test
 * prepares the phone through Phone and builds MainActivity. It then drives the code by writing
 * SharedPreferences and calling the activity or receiver directly. layoutAfter and failureCode
 * both follow this pattern: write state, trigger the code, then read back the resulting item list
 * or stored code. The server is shared through standin.Host, so the @After hook lifts any
 * enrolment refusal a test left behind.
 */
package com.zalneza.devicemanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;

import app.mdm.ContextRunnable;
import app.mdm.LauncherItem;
import app.mdm.MdmClient;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.MdmServerStandIn;

@RunWith(RobolectricTestRunner.class)
public class LauncherRulesTest {
    /**
     * Runs after every test so the refusal set in enrolmentFailuresAreStoredAsCodes cannot reach
     * later tests that share the host's server.
     */
    @After
    public void serverBackToNormal() throws Exception {
        standin.Host.server().refuseEnrollment(null);
    }

    /**
     * Replaces the stored layout, makes the activity reload it, and renders each resulting item as
     * label=packages. A loose app has an empty label, so it reads as =com.example.b, while a
     * folder reads as Caja=com.example.c+com.example.a.
     */
    private static List<String> layoutAfter(MainActivity activity, String items) {
        Phone.prefs("capresso_launcher_layout").edit().putString("layout_v1", "{\"schema\":1,\"items\":[" + items + "]}").commit();
        activity.refreshStatus();
        return ((List<LauncherItem>) activity.layoutStore.secondary).stream()
                .map(item -> item.label + "=" + String.join("+", item.packages)).collect(Collectors.toList());
    }

    /**
     * Builds one JSON folder entry without escaping, so labels and package names passed here must
     * not contain quotes. For example, folder("f", "L", "p", "q") gives
     * {"id":"f","label":"L","packages":["p","q"]}.
     */
    private static String folder(String id, String label, String... packages) {
        return "{\"id\":\"" + id + "\",\"label\":\"" + label + "\",\"packages\":[\""
                + String.join("\",\"", packages) + "\"]}";
    }

    @Test
    public void storedLayoutIsCheckedAndMergedWithTheAllowedApps() throws Exception {
        MdmServerStandIn server = Phone.ownedPhone();
        for (String name : List.of("a", "b", "c", "d")) {
            Phone.installApp("com.example." + name, name);
        }
        Phone.installPolicy(server, true, List.of("com.example.a", "com.example.b", "com.example.c", "com.example.d"));
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        String id = "folder:0f8fad5b-d9cb-469f-a165-70867728950e";

        // A valid folder keeps its own package order, c before a, and the allowed apps it does not
        // hold follow as loose items.
        assertEquals(List.of("Caja=com.example.c+com.example.a", "=com.example.b", "=com.example.d"),
                layoutAfter(activity, folder(id, "Caja", "com.example.c", "com.example.a")));
        // One malformed package name discards the whole stored layout, leaving every allowed app
        // loose in a, b, c, d order.
        assertEquals(List.of("=com.example.a", "=com.example.b", "=com.example.c", "=com.example.d"),
                layoutAfter(activity, folder(id, "Caja", "com.example.c", "bad name")));
        // An unknown key, added here as "x":1 inside the folder object, also rejects the whole
        // layout.
        assertEquals(List.of("=com.example.a", "=com.example.b", "=com.example.c", "=com.example.d"),
                layoutAfter(activity, folder(id, "Caja", "com.example.c", "com.example.a").replace("}", ",\"x\":1}")));
        // Two folders share an id. The first loses the uninstalled package and, left with only c,
        // appears as a loose app. The second drops c because it is already placed, and its blank
        // label becomes Carpeta, giving a+b. d is in no folder, so it is appended.
        assertEquals(List.of("=com.example.c", "Carpeta=com.example.a+com.example.b", "=com.example.d"),
                layoutAfter(activity, folder(id, "Uno", "com.example.c", "com.example.gone") + ","
                        + folder(id, "   ", "com.example.a", "com.example.c", "com.example.b")));
        // With the first folder dissolved, the surviving folder keeps the duplicated id unchanged.
        LauncherItem kept = ((List<LauncherItem>) activity.layoutStore.secondary).get(1);
        assertEquals(id, kept.itemId);
        layoutAfter(activity, folder(id, "Uno", "com.example.a", "com.example.b") + "," + folder(id, "Dos", "com.example.c", "com.example.d"));
        List<LauncherItem> twins = (List<LauncherItem>) activity.layoutStore.secondary;
        // When both folders with the same id stay valid, the second is given a fresh id: folder:
        // followed by a 36-character UUID.
        assertNotEquals(twins.get(0).itemId, twins.get(1).itemId);
        assertTrue(twins.get(1).itemId.matches("^folder:[a-f0-9-]{36}$"));
    }

    @Test
    public void remoteKioskCommandRefusesWrongAndStaleTokens() throws Exception {
        Phone.ownedPhone();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // createToken stores the ENTER token under capresso_remote_kiosk. A wrong token must
        // neither start kiosk mode nor consume the stored one.
        String token = new app.mdm.KioskStore(Phone.app(), 4).createToken("ENTER");
        // Dropping the first character and appending A keeps the token's length but changes its
        // value.
        activity.onNewIntent(new Intent().putExtra("capresso_internal_kiosk_token", token.substring(1) + "A"));
        assertFalse(activity.kioskController.isKioskActive());
        assertEquals(token, Phone.prefs("capresso_remote_kiosk").getString("token", null));

        // Backdating issued_at by 61 seconds puts even the right token past its lifetime. It is
        // refused, all of its stored state is wiped, and no notice is shown.
        Phone.prefs("capresso_remote_kiosk").edit().putLong("issued_at", System.currentTimeMillis() - 61_000L).commit();
        activity.onNewIntent(new Intent().putExtra("capresso_internal_kiosk_token", token));
        assertFalse(activity.kioskController.isKioskActive());
        assertTrue(Phone.prefs("capresso_remote_kiosk").getAll().isEmpty());
        assertEquals("", activity.remoteNotice);
    }

    /**
     * Runs an enrolment attempt with this token on the calling thread, then idles the main looper
     * so work posted back to it finishes. Returns the failure code that was recorded, or null if
     * none was stored.
     */
    private static String failureCode(MainActivity activity, String token) {
        new ContextRunnable(activity, token, 0).run();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        return Phone.prefs("capresso_pending_provisioning").getString("last_failure_code", null);
    }

    @Test
    public void enrolmentFailuresAreStoredAsCodes() throws Exception {
        MdmServerStandIn server = Phone.ownedPhone();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // A token without the expected shape is refused as ENROLLMENT_TOKEN_INVALID.
        assertEquals("ENROLLMENT_TOKEN_INVALID", failureCode(activity, "ce1_short"));
        server.addToken(Phone.TOKEN);
        // Same ce1_ plus 43 characters shape as Phone.TOKEN, but the server never registered it,
        // so the refusal comes from the server side.
        assertEquals("REMOTE_TOKEN_REJECTED", failureCode(activity, "ce1_" + "Z".repeat(43)));
        // With the token known but the server refusing this device, the code becomes
        // REMOTE_ENROLLMENT_REJECTED.
        server.refuseEnrollment("Blocked Device");
        assertEquals("REMOTE_ENROLLMENT_REJECTED", failureCode(activity, Phone.TOKEN));

        // A STATION_ADB attempt with none of the station fields saved cannot rebuild its station
        // context.
        Phone.prefs("capresso_pending_provisioning").edit().putString("method", "STATION_ADB").commit();
        assertEquals("STATION_CONTEXT_UNAVAILABLE", failureCode(activity, Phone.TOKEN));
        // Copies the station fields from a real station enrolment intent, then corrupts only the
        // order id, so the artifact binding check is the one that fails.
        Intent station = EnrollmentTest.stationEnroll(Phone.TOKEN);
        SharedPreferences.Editor pending = Phone.prefs("capresso_pending_provisioning").edit();
        for (String key : List.of("station_order_id", "station_serial_sha256", "station_profile_code", "station_id",
                "artifact_sha256", "package_name", "signing_cert_sha256")) {
            pending.putString(key, station.getStringExtra("capresso_" + key));
        }
        pending.putString("station_order_id", "not-a-uuid").putLong("version_code", 1L).commit();
        assertEquals("ARTIFACT_BINDING_INVALID", failureCode(activity, Phone.TOKEN));

        // The reserved .invalid domain never resolves. A new MdmClient is built after setting the
        // property so the changed base URL is the one used.
        System.setProperty(MdmClient.BASE_URL_SETTING, "https://mdm-unknown.invalid");
        activity.serverClient = new MdmClient(0);
        // Clearing pending provisioning removes the station binding, so the attempt reaches the
        // network instead of failing on the binding again.
        Phone.prefs("capresso_pending_provisioning").edit().clear().commit();
        assertEquals("NETWORK_DNS_FAILED", failureCode(activity, Phone.TOKEN));
        // Binding port 0 picks a free port. Closing the socket at the end of the try block leaves
        // nothing listening there, so the connection is refused.
        try (java.net.ServerSocket closed = new java.net.ServerSocket(0)) {
            System.setProperty(MdmClient.BASE_URL_SETTING, "https://127.0.0.1:" + closed.getLocalPort());
        }
        activity.serverClient = new MdmClient(0);
        assertEquals("NETWORK_CONNECT_FAILED", failureCode(activity, Phone.TOKEN));
    }

    @Test
    public void stationReceiverChecksIdsArtifactsAndToken() throws Exception {
        // Uppercase hex is accepted. The rejected cases are short groups, version digit 0 in the
        // third group, variant digit 1 in the fourth group, and a string that is not a UUID.
        assertTrue(StationProvisioningReceiver.isValidUuid("3F2504E0-4F89-41D3-9A0C-0305E82C3301"));
        for (String bad : List.of("1-1-1-1-1", "3f2504e0-4f89-01d3-9a0c-0305e82c3301", "3f2504e0-4f89-41d3-1a0c-0305e82c3301", "x")) {
            assertFalse(bad, StationProvisioningReceiver.isValidUuid(bad));
        }
        // The server exists but this app is not device owner yet, so the receiver refuses before
        // checking anything else.
        standin.Host.server();
        assertEquals("DEVICE_OWNER_REQUIRED", Phone.send(EnrollmentTest.stationEnroll(Phone.TOKEN)));
        Phone.ownedPhone();
        // Each case copies the valid intent and changes one extra, so only that field can cause
        // the rejection.
        Intent good = EnrollmentTest.stationEnroll(Phone.TOKEN);
        assertEquals("INSTALLED_ARTIFACT_REJECTED", Phone.send(new Intent(good).putExtra("capresso_artifact_sha256", "0".repeat(64))));
        assertEquals("INSTALLED_ARTIFACT_REJECTED", Phone.send(new Intent(good).putExtra("capresso_package_name", "com.other")));
        assertEquals("INSTALLED_ARTIFACT_REJECTED", Phone.send(new Intent(good).putExtra("capresso_version_code", 99L)));
        assertEquals("INSTALLED_ARTIFACT_REJECTED", Phone.send(new Intent(good).putExtra("capresso_signing_cert_sha256", "0".repeat(64))));
        // A malformed enrolment token and a wrong serial hash are both reported as TOKEN_REJECTED.
        assertEquals("TOKEN_REJECTED", Phone.send(new Intent(good).putExtra("capresso_enrollment_token", "ce1_x")));
        assertEquals("TOKEN_REJECTED", Phone.send(new Intent(good).putExtra("capresso_station_serial_sha256", "serial")));
        // None of the refused broadcasts leaves pending provisioning data behind.
        assertTrue(Phone.prefs("capresso_pending_provisioning").getAll().isEmpty());
    }
}
