/*
 * Robolectric tests of MainActivity acting as the phone's launcher. They cover the status report
 * with and without device owner, which apps the signed policy lets it show and launch, stored
 * folders, drag-to-group, and the settings panel and BACK under lock task. They also cover the
 * seven-tap recovery challenge, the identity and lock setup buttons, and double-tap locking
 * through ScreenLockAccessibilityService. Tests prepare the phone through Phone before building
 * the activity, then act on its views. Results are read from Robolectric shadows: started intents,
 * the latest toast or dialog, and the view tree. drop and pressBack feed drag and key events the
 * way the framework delivers them.
 */
package com.zalneza.devicemanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.MdmServerStandIn;

@RunWith(RobolectricTestRunner.class)
public class LauncherTest {
    /**
     * setup() takes the activity through create, start and resume and makes it visible, so the
     * launcher has already loaded its policy and layout when a test receives it.
     */
    private static MainActivity start() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @Test
    public void statusReportForOwnerAndForPlainPhone() throws Exception {
        // Only the host's server is set up, so the app is not device owner and the report says no
        // device key exists yet.
        standin.Host.server();
        String plain = start().statusText.getText().toString();
        assertTrue(plain.contains("Device Owner: no"));
        assertTrue(plain.contains("La clave del dispositivo se generará únicamente después de activar Device Owner."));

        // ownedPhone clears the server's policy, so this owner phone has no allowed apps, and the
        // launcher says so while still offering enrolment.
        Phone.ownedPhone();
        MainActivity owned = start();
        String report = owned.statusText.getText().toString();
        assertTrue(report, report.contains("Device Owner: sí"));
        assertTrue(report.contains("Identidad criptográfica: lista"));
        assertTrue(report.contains("Dispositivo MDM: pendiente de enrolamiento"));
        assertTrue(owned.enrollButton.isEnabled());
        assertEquals("No hay aplicaciones disponibles", owned.launcherStatus.getText().toString());
    }

    @Test
    public void signedPolicyShowsAllowedAppsAndLaunchesOnlyThem() throws Exception {
        MdmServerStandIn server = Phone.ownedPhone();
        Phone.installApp("com.whatsapp", "WhatsApp");
        Phone.installApp("com.example.notes", "Notas");
        Phone.installApp("com.example.blocked", "Bloqueada");
        // com.example.missing is allowed but not installed, and com.example.blocked is installed
        // but not allowed, so only two apps appear.
        Phone.installPolicy(server, true, List.of("com.example.notes", "com.whatsapp", "com.example.missing"));
        MainActivity activity = start();

        assertEquals("Política v1 activa", activity.launcherStatus.getText().toString());
        assertEquals(2, activity.managedAppsContainer.getChildCount());
        // A dock entry's content description begins with the app label followed by a comma, so the
        // first part names the app.
        assertEquals("WhatsApp", activity.quickAccessDock.getChildAt(0).getContentDescription().toString().split(",")[0]);
        // The first grid entry is the notes app. Clicking it must start an activity in that
        // package, whichever of package or component the launch intent sets.
        activity.managedAppsContainer.getChildAt(0).performClick();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.example.notes", started.getPackage() != null ? started.getPackage() : started.getComponent().getPackageName());

        // Launching a package outside the policy directly starts nothing and only shows a toast.
        activity.launchManagedApp("com.example.blocked");
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals("Aplicación no disponible", ShadowToast.getTextOfLatestToast());
    }

    /**
     * Writes the layout JSON the activity reads. Tests call it before the activity is built so the
     * first load already sees it.
     */
    private static void storeLayout(String json) {
        Phone.prefs("capresso_launcher_layout").edit()
                .putString("layout_v1", json).commit();
    }

    /**
     * Makes the phone owner, installs each package labelled by its last segment (com.example.a as
     * a), and allows exactly those packages in a v1 policy before building the activity.
     */
    private static MainActivity launcherWithApps(String... packages) throws Exception {
        MdmServerStandIn server = Phone.ownedPhone();
        for (String packageName : packages) {
            Phone.installApp(packageName, packageName.substring(packageName.lastIndexOf('.') + 1));
        }
        Phone.installPolicy(server, true, List.of(packages));
        return start();
    }

    @Test
    public void storedFolderOpensLaunchesAndDissolves() throws Exception {
        storeLayout("{\"schema\":1,\"items\":[{\"id\":\"folder:0f8fad5b-d9cb-469f-a165-70867728950e\","
                + "\"label\":\"Caja\",\"packages\":[\"com.example.a\",\"com.example.b\"]}]}");
        // The folder holds a and b, and c stays loose, so the grid shows two entries.
        MainActivity activity = launcherWithApps("com.example.a", "com.example.b", "com.example.c");
        assertEquals(2, activity.managedAppsContainer.getChildCount());
        View folder = activity.managedAppsContainer.getChildAt(0);
        assertEquals("Caja, 2 aplicaciones", folder.getContentDescription().toString());

        folder.performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Item 1 in the folder's list is its second package, b.
        shadowOf(dialog).clickOnItem(1);
        assertEquals("com.example.b", shadowOf(activity).getNextStartedActivity().getComponent().getPackageName());

        // The neutral button dissolves the folder. Idling the main looper lets the grid rebuild,
        // after which a, b and c are loose again, with a's label in the entry's second child view.
        folder.performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(3, activity.managedAppsContainer.getChildCount());
        assertEquals("a", ((TextView) ((ViewGroup) activity.managedAppsContainer.getChildAt(0)).getChildAt(1)).getText().toString());
    }

    /**
     * Simulates dragging the item at index from onto the grid entry at index to, carrying the
     * dragged item's id as the drag's local state. The target must accept ACTION_DRAG_STARTED,
     * since Android only sends a drop to views that returned true for it.
     */
    private static void drop(MainActivity activity, int from, int to) {
        View target = activity.managedAppsContainer.getChildAt(to);
        String draggedId = ((java.util.List<app.mdm.LauncherItem>) activity.layoutStore.secondary).get(from).itemId;
        android.view.DragEvent started = android.view.DragEvent.obtain(android.view.DragEvent.ACTION_DRAG_STARTED,
                0, 0, 0, 0, 0, draggedId, null, null, null, null, false);
        assertTrue(target.dispatchDragEvent(started));
        target.dispatchDragEvent(android.view.DragEvent.obtain(android.view.DragEvent.ACTION_DROP,
                0, 0, 0, 0, 0, draggedId, null, null, null, null, false));
    }

    @Test
    public void dragStartsOnLongPressAndDropMakesOrFillsAFolder() throws Exception {
        MainActivity activity = launcherWithApps("com.example.a", "com.example.b", "com.example.c");
        // A long press starts a drag, which the hint toast confirms.
        assertTrue(activity.managedAppsContainer.getChildAt(0).performLongClick());
        assertEquals("Suelta sobre otra aplicación para agrupar", ShadowToast.getTextOfLatestToast());

        // Dropping b onto a makes a folder that holds the target first and the dragged app second,
        // and the folder gets a folder: id.
        drop(activity, 1, 0);
        assertEquals(2, activity.managedAppsContainer.getChildCount());
        app.mdm.LauncherItem folder = ((java.util.List<app.mdm.LauncherItem>) activity.layoutStore.secondary).get(0);
        assertEquals(List.of("com.example.a", "com.example.b"), folder.packages);
        assertTrue(folder.itemId.startsWith("folder:"));

        // c is now at index 1. Dropping it on the folder adds it, leaving one entry with the
        // default label Carpeta.
        drop(activity, 1, 0);
        assertEquals(1, activity.managedAppsContainer.getChildCount());
        assertEquals("Carpeta, 3 aplicaciones", activity.managedAppsContainer.getChildAt(0).getContentDescription().toString());
    }

    @Test
    public void settingsOpenCloseAndBackWithAndWithoutKiosk() throws Exception {
        MainActivity activity = launcherWithApps("com.example.a");
        // Opening settings hides the launcher grid, and closing settings brings the grid back.
        activity.findViewById(com.zalneza.devicemanager.oficialcandidate.R.id.openSettingsButton).performClick();
        assertEquals(View.VISIBLE, activity.settingsPanel.getVisibility());
        assertEquals(View.GONE, activity.launcherPanel.getVisibility());
        activity.findViewById(com.zalneza.devicemanager.oficialcandidate.R.id.closeSettingsButton).performClick();
        assertEquals(View.VISIBLE, activity.launcherPanel.getVisibility());

        activity.findViewById(com.zalneza.devicemanager.oficialcandidate.R.id.openSettingsButton).performClick();
        // BACK with settings open only closes the panel and leaves the activity running.
        pressBack(activity);
        assertEquals(View.GONE, activity.settingsPanel.getVisibility());
        assertFalse(activity.isFinishing());
        // Under lock task BACK is swallowed. Only after stopLockTask does it finish the activity.
        activity.startLockTask();
        pressBack(activity);
        assertFalse(activity.isFinishing());
        activity.stopLockTask();
        pressBack(activity);
        assertTrue(activity.isFinishing());
    }

    /** BACK down and up through the focused window, as the phone delivers the key. */
    private static void pressBack(MainActivity activity) {
        // Window focus is reported first, matching a device where BACK reaches the focused window.
        // The idle at the end runs callbacks the key handling posted to the main looper.
        android.view.ViewRootImpl window = activity.getWindow().getDecorView().getViewRootImpl();
        ((org.robolectric.shadows.ShadowViewRootImpl) org.robolectric.shadow.api.Shadow.extract(window))
                .callWindowFocusChanged(true);
        window.dispatchInputEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        window.dispatchInputEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    @Test
    public void sevenLogoTapsShowAChallengeOnlyForADeviceOwner() throws Exception {
        // Without device owner, seven taps only produce a refusal toast.
        standin.Host.server();
        MainActivity plain = start();
        for (int tap = 0; tap < 7; tap++) {
            plain.findViewById(com.zalneza.devicemanager.oficialcandidate.R.id.configLogo).performClick();
        }
        assertEquals("Recuperación no disponible: Device Owner inactivo", ShadowToast.getTextOfLatestToast());

        Phone.ownedPhone();
        MainActivity activity = start();
        View logo = activity.findViewById(com.zalneza.devicemanager.oficialcandidate.R.id.configLogo);
        // After six taps one is still needed, and the toast counts it down.
        for (int tap = 0; tap < 6; tap++) {
            logo.performClick();
        }
        assertEquals("Faltan 1 toques", ShadowToast.getTextOfLatestToast());
        logo.performClick();
        String challenge = activity.emergencyChallenge.getText().toString();
        // The challenge is four dash-separated groups of four Base32 characters, A to Z and 2 to
        // 7.
        assertTrue(challenge, challenge.matches("^[A-Z2-7]{4}(-[A-Z2-7]{4}){3}$"));
        assertEquals(View.VISIBLE, activity.emergencyPanel.getVisibility());
        // The preference holds the Base64 of Base32Encoder.digest over the shown challenge text,
        // not the text itself.
        assertEquals(java.util.Base64.getEncoder().encodeToString(app.mdm.Base32Encoder.digest(challenge)),
                Phone.prefs("capresso_emergency_recovery")
                        .getString("challenge_hash", null));
    }

    @Test
    public void verifyIdentityChecksTheLocalSignature() throws Exception {
        Phone.ownedPhone();
        MainActivity activity = start();
        activity.verifyIdentityButton.performClick();
        assertEquals("Firma local verificada", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void screenLockAndFingerprintButtonsAndRecoveryOnResume() throws Exception {
        Phone.ownedPhone();
        org.robolectric.android.controller.ActivityController<MainActivity> controller =
                Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        // The lock button opens the system's new-password screen and arms recovery. The pause and
        // resume then model coming back from that screen, which completes the recovery setup.
        activity.configureScreenLockButton.performClick();
        assertEquals("android.app.action.SET_NEW_PASSWORD", shadowOf(activity).getNextStartedActivity().getAction());
        assertTrue(activity.recoveryArmed);
        controller.pause().resume();
        assertEquals("Recuperación administrativa de bloqueo lista", ShadowToast.getTextOfLatestToast());
        assertTrue(activity.statusText.getText().toString().contains("Recuperación de bloqueo: lista"));

        activity.enrollFingerprintButton.performClick();
        assertEquals("android.settings.BIOMETRIC_ENROLL", shadowOf(activity).getNextStartedActivity().getAction());
        // Once lock task is on, both setup buttons refuse with a toast and start no activity.
        activity.startLockTask();
        activity.enrollFingerprintButton.performClick();
        assertEquals("Registra la huella antes de entregar el teléfono en kiosco", ShadowToast.getTextOfLatestToast());
        activity.configureScreenLockButton.performClick();
        assertEquals("Configura el bloqueo antes de entregar el teléfono en kiosco", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    /**
     * Feeds a double tap at (50, 50) through the activity's touch dispatch: DOWN at 0 ms, UP at
     * 60, DOWN at 150 and UP at 210. All four events share the same down time.
     */
    private static void doubleTap(MainActivity activity) {
        long t = android.os.SystemClock.uptimeMillis();
        int[][] steps = {{0, 0}, {1, 60}, {0, 150}, {1, 210}};
        for (int[] step : steps) {
            android.view.MotionEvent event = android.view.MotionEvent.obtain(t, t + step[1], step[0], 50, 50, 0);
            activity.dispatchTouchEvent(event);
        }
    }

    @Test
    public void doubleTapInKioskLocksThroughTheAccessibilityService() throws Exception {
        MainActivity activity = launcherWithApps("com.example.a");
        // In kiosk with no accessibility service connected, the double tap can only ask for the
        // service to be enabled.
        activity.startLockTask();
        doubleTap(activity);
        assertEquals("Habilita Bloqueo de pantalla Acme", ShadowToast.getTextOfLatestToast());

        ScreenLockAccessibilityService service = Robolectric.setupService(ScreenLockAccessibilityService.class);
        // onServiceConnected is protected, so it is called by reflection to let the service
        // register itself as connected.
        org.robolectric.util.ReflectionHelpers.callInstanceMethod(service, "onServiceConnected");
        doubleTap(activity);
        // 8 is AccessibilityService.GLOBAL_ACTION_LOCK_SCREEN, performed once for the double tap.
        assertEquals(List.of(8), shadowOf(service).getGlobalActionsPerformed());
        // Destroying the service clears its static instance reference.
        service.onDestroy();
        assertNull(ScreenLockAccessibilityService.instance.get());
    }
}
