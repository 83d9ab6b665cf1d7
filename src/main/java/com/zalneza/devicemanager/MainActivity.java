/*
 * Runs a device-owner kiosk launcher screen. It binds the settings, launcher and emergency views,
 * builds the policy and identity helpers, and sends every state change through refreshStatus,
 * which rebuilds the status report, the app grid and the quick-access dock from scratch. The
 * launcher shows only apps named by the cached signed policy that also have a launch intent,
 * arranged by a stored JSON layout that is reconciled against that list on each refresh. Each
 * incoming intent is checked first for a one-shot remote kiosk command kept in shared preferences,
 * then for a station enrollment request that starts the token-based enrollment task on a single
 * background thread. Tile clicks end in launchManagedApp, which checks the package against the
 * current policy again before starting it.
 */
package com.zalneza.devicemanager;

import app.mdm.ActionClickListener;
import app.mdm.AppDragListener;
import app.mdm.BackCallbacks;
import app.mdm.BackInvokedHandler;
import app.mdm.ContextRunnable;
import app.mdm.DeviceKeyInfo;
import app.mdm.DevicePolicyController;
import app.mdm.DeviceUtils;
import app.mdm.DoubleTapListener;
import app.mdm.EnrollmentResult;
import app.mdm.FolderClickListener;
import app.mdm.ItemLongClickListener;
import app.mdm.KioskStore;
import app.mdm.KnownAppPackages;
import app.mdm.LauncherItem;
import app.mdm.LockChecker;
import app.mdm.MdmClient;
import app.mdm.PolicyConfig;
import app.mdm.ScreenWakeControl;
import app.mdm.SignedEnvelope;
import app.mdm.StringClickListener;
import app.mdm.WindowInsetsListener;

import com.zalneza.devicemanager.oficialcandidate.R;

import android.app.Activity;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

public final class MainActivity extends Activity {
    /**
     * An enrollment token is the literal prefix ce1_ followed by exactly 43 letters, digits,
     * underscores or hyphens, so a valid token is always 47 characters long. startEnrollment trims
     * the field before matching, so surrounding spaces are tolerated but inner ones are not.
     */
    private static final Pattern TOKEN_PATTERN =
            Pattern.compile("^ce1_[A-Za-z0-9_-]{43}$");
    /**
     * Every package name in a stored layout item must be 3 to 200 letters, digits, underscores or
     * dots. A single name outside that set discards the whole stored layout, not only that item.
     */
    private static final Pattern COMPONENT_PACKAGE_PATTERN =
            Pattern.compile("^[A-Za-z0-9_.]{3,200}$");
    /**
     * A folder id survives a refresh only if it is the word folder, a colon and 36 lowercase hex
     * digits or hyphens. This is the shape that refreshStatus produces from the folder prefix plus
     * UUID.randomUUID, and any other id is replaced by a fresh one.
     */
    private static final Pattern FOLDER_ID_PATTERN =
            Pattern.compile("^folder:[a-f0-9-]{36}$");
    /**
     * Folder labels are checked after trimming and must hold 1 to 40 characters with no control
     * characters. An empty label or a 41-character label falls back to the default folder name.
     */
    private static final Pattern FOLDER_LABEL_PATTERN =
            Pattern.compile("^[^\\p{Cntrl}]{1,40}$");
    /**
     * A stored layout is read only when its schema field equals this value. A missing schema reads
     * as 0 through optInt and is ignored.
     */
    public static final int LAYOUT_SCHEMA = 1;
    /**
     * These are the caps on the stored layout: at most 64 items, 1 to 16 packages per item, and a
     * string of at most 32768 characters. The size check uses String.length, which counts UTF-16
     * units, not encoded bytes. Exceeding any cap leaves no stored arrangement, so all allowed
     * apps fall back to policy order.
     */
    private static final int MAX_LAYOUT_ITEMS = 64;
    public static final int MAX_LAYOUT_ITEM_PACKAGES = 16;
    private static final int MAX_LAYOUT_CHARS = 32 * 1024;
    public TextView statusText;
    public Button applyBaselineButton;
    public Button clearBaselineButton;
    public Button verifyIdentityButton;
    public Button enrollButton;
    public Button configureScreenLockButton;
    public Button enrollFingerprintButton;
    public EditText enrollmentTokenInput;
    public GestureDetector gestureDetector;
    public LinearLayout launcherPanel;
    public View settingsPanel;
    public View emergencyPanel;
    public TextView emergencyChallenge;
    public LinearLayout managedAppsSection;
    public GridLayout managedAppsContainer;
    public LinearLayout quickAccessDock;
    public TextView launcherStatus;
    public TextView launcherEmptyState;
    /**
     * Holds the cached signed policy. refreshStatus and launchManagedApp both ask it for the
     * policy that is active at the current epoch second.
     */
    public DevicePolicyController policyStore;
    /**
     * dispatchTouchEvent resets this before each event and reads it right after the gesture
     * detector has seen the event. A true value stops the event from reaching the launcher views.
     */
    public boolean gestureConsumed;
    /**
     * Holds the desktop tap count and the time of the last tap. hideSettings zeroes both, so
     * counting starts fresh after the settings panel closes.
     */
    public int desktopTapCount;
    public long lastDesktopTapTime;
    public BackInvokedHandler backCallback;
    public EnrollmentResult adminManager;
    public MdmClient identityKey;
    public KioskStore registration;
    public MdmClient serverClient;
    public KioskStore stationEnrollment;
    public LockChecker kioskController;
    public LockChecker recoveryManager;
    /**
     * When true, the next onResume tries once to activate lock-screen recovery.
     */
    public boolean recoveryArmed;
    public Button startKioskButton;
    public Button stopKioskButton;
    public Button refreshButton;
    /**
     * handleRemoteCommand sets this and refreshStatus appends it to the status text. Nothing here
     * clears it, so the last remote action stays visible until another replaces it.
     */
    public String remoteNotice = "";
    public final String extraNotice = "";
    public final String adminNotice = "";
    public final String deviceNotice = "";
    public final String kioskNotice = "";
    public DevicePolicyController layoutStore;
    /**
     * Holds ADB until onCreate finds a stored enrollment token, which switches it to STATION_ADB
     * or QR. STATION_ADB also makes startEnrollment keep the screen awake.
     */
    public String enrollmentMethod = "ADB";
    /**
     * startEnrollment sets this, and both startEnrollment and handleStationEnrollIntent check it.
     * A second tap or a repeated station intent therefore does not queue a second enrollment task.
     * Nothing in this class resets it.
     */
    public boolean enrollInProgress;
    /**
     * A single worker thread, so tasks submitted here run one at a time in submission order.
     * onDestroy stops it with shutdownNow, which interrupts a running task.
     */
    public final ExecutorService backgroundExecutor =
            Executors.newSingleThreadExecutor();

    /**
     * Returns the installed app's label. It returns the package name instead when the package is
     * not installed or its label is blank after trimming, so a tile or shortcut always has some
     * text.
     */
    public static String getAppLabel(PackageManager packageManager, String packageName) {
        try {
            CharSequence label = packageManager.getApplicationLabel(
                    packageManager.getApplicationInfo(packageName, 0));
            if (label != null && !label.toString().trim().isEmpty()) {
                return label.toString();
            }
        } catch (PackageManager.NameNotFoundException ignored) {
            // Falls back to the package name below.
        }
        return packageName;
    }

    /**
     * Builds a square icon view sizeDp on each side, using the app's own icon or the bundled logo
     * drawable when the package is not found. The icon is hidden from accessibility because the
     * surrounding tile or shortcut carries the spoken label.
     */
    public final ImageView createAppIcon(PackageManager packageManager, String packageName, int sizeDp) {
        ImageView icon = new ImageView(this);
        icon.setLayoutParams(new LinearLayout.LayoutParams(dp(sizeDp), dp(sizeDp)));
        icon.setScaleType(ImageView.ScaleType.FIT_CENTER);
        Drawable appIcon;
        try {
            appIcon = packageManager.getApplicationIcon(packageName);
        } catch (PackageManager.NameNotFoundException ignored) {
            appIcon = getDrawable(R.drawable.capresso_isotipo_rojo);
        }
        icon.setImageDrawable(appIcon);
        icon.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        return icon;
    }

    /**
     * Converts density-independent pixels to whole pixels with rounding. For example, at a density
     * of 2.75 the 58 dp icon size gives 159.5, which rounds to 160.
     */
    public final int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    /**
     * The order of steps matters. All views are bound before the helpers and listeners that use
     * them. handleRemoteCommand runs before refreshStatus, so a remote notice appears in the first
     * status text. handleStationEnrollIntent runs last because refreshStatus re-enables the enroll
     * button and token field, and startEnrollment must then disable them while its task runs.
     */
    @Override public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        View root = findViewById(R.id.rootContainer);
        // WindowInsetsListener applies the insets on the root view, and requestApplyInsets asks
        // for a fresh inset pass so the newly attached listener runs.
        root.setOnApplyWindowInsetsListener(new WindowInsetsListener());
        root.requestApplyInsets();
        statusText = findViewById(R.id.statusText);
        applyBaselineButton = findViewById(R.id.applyBaselineButton);
        clearBaselineButton = findViewById(R.id.clearBaselineButton);
        verifyIdentityButton = findViewById(R.id.verifyIdentityButton);
        enrollButton = findViewById(R.id.enrollButton);
        startKioskButton = findViewById(R.id.startKioskButton);
        stopKioskButton = findViewById(R.id.stopKioskButton);
        refreshButton = findViewById(R.id.refreshButton);
        configureScreenLockButton = findViewById(R.id.configureScreenLockButton);
        enrollFingerprintButton = findViewById(R.id.enrollFingerprintButton);
        enrollmentTokenInput = findViewById(R.id.enrollmentTokenInput);
        managedAppsSection = findViewById(R.id.managedAppsSection);
        managedAppsContainer = findViewById(R.id.managedAppsContainer);
        quickAccessDock = findViewById(R.id.quickAccessDock);
        launcherPanel = findViewById(R.id.launcherPanel);
        settingsPanel = findViewById(R.id.settingsPanel);
        emergencyPanel = findViewById(R.id.emergencyPanel);
        emergencyChallenge = findViewById(R.id.emergencyChallenge);
        launcherStatus = findViewById(R.id.launcherStatus);
        launcherEmptyState = findViewById(R.id.launcherEmptyState);
        adminManager = new EnrollmentResult(this, 2);
        identityKey = new MdmClient(this);
        registration = new KioskStore(this, 1);
        serverClient = new MdmClient(0);
        stationEnrollment = new KioskStore(this, 3);
        kioskController = new LockChecker(this, 0);
        policyStore = new DevicePolicyController(this, 3);
        recoveryManager = new LockChecker(this, 1);
        layoutStore = new DevicePolicyController(this);
        gestureDetector = new GestureDetector(this, new DoubleTapListener(this));
        // The sync job is always scheduled. The remote sync job is scheduled only when an MDM
        // device id is already stored.
        DeviceUtils.scheduleSyncJob(this);
        if (registration.getMdmDeviceId() != null) {
            DeviceUtils.scheduleRemoteSyncJob(this);
        }
        // When a token is stored, a stored method of STATION_ADB is kept, and any other or missing
        // method is treated as QR. The token is then placed in the input field and the button text
        // is set to match the method.
        String enrollmentToken = stationEnrollment.getEnrollmentToken();
        if (enrollmentToken != null) {
            String storedMethod = stationEnrollment.getEnrollmentToken() != null
                    ? stationEnrollment.prefs.getString("method", null) : null;
            enrollmentMethod = "STATION_ADB".equals(storedMethod)
                    ? "STATION_ADB" : "QR";
            enrollmentTokenInput.setText(enrollmentToken);
            enrollButton.setText("QR".equals(enrollmentMethod) ? R.string.enroll_device_qr : R.string.enroll_device);
        }
        findViewById(R.id.openSettingsButton).setOnClickListener(new ActionClickListener(this, 0));
        findViewById(R.id.closeSettingsButton).setOnClickListener(new ActionClickListener(this, 1));
        findViewById(R.id.configLogo).setOnClickListener(new ActionClickListener(this, 2));
        refreshButton.setOnClickListener(new ActionClickListener(this, 3));
        configureScreenLockButton.setOnClickListener(new ActionClickListener(this, 4));
        enrollFingerprintButton.setOnClickListener(new ActionClickListener(this, 5));

        // Baseline and local kiosk buttons stay hidden.
        applyBaselineButton.setVisibility(View.GONE);
        clearBaselineButton.setVisibility(View.GONE);
        startKioskButton.setVisibility(View.GONE);
        stopKioskButton.setVisibility(View.GONE);
        // From API 33 the registered BackInvokedHandler handles back navigation, and on older
        // versions onKeyDown handles the back key. The handler is kept in backCallback so that
        // onDestroy can unregister it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            backCallback = new BackInvokedHandler(this);
            BackCallbacks.registerBackCallback(
                    getOnBackInvokedDispatcher(), backCallback);
        }
        verifyIdentityButton.setOnClickListener(new ActionClickListener(this, 6));
        enrollButton.setOnClickListener(new ActionClickListener(this, 7));
        handleRemoteCommand(getIntent());
        refreshStatus();
        handleStationEnrollIntent(getIntent());
    }

    @Override public final void onResume() {
        super.onResume();
        // statusText is bound in onCreate. While it is null the views are not ready for
        // refreshStatus, so the resume does nothing more.
        if (statusText == null) {
            return;
        }
        // The flag is cleared before any call, so activation is tried only once per arming and a
        // failure is not retried on later resumes. The ready value from getRecoveryStatus chooses
        // between the ready message and a prompt to confirm or create a PIN. Any exception shows
        // the failure toast instead of ending the resume.
        if (recoveryArmed) {
            recoveryArmed = false;
            try {
                recoveryManager.prepareRecovery();
                // setRequiredPasswordComplexity needs API 31, so older versions skip it and only
                // prepareRecovery runs.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    recoveryManager.policyManager
                            .setRequiredPasswordComplexity(DevicePolicyManager.PASSWORD_COMPLEXITY_LOW);
                }
                Toast.makeText(this, recoveryManager.getRecoveryStatus().value
                        ? "Recuperación administrativa de bloqueo lista"
                        : "Confirma o crea tu PIN para activar la recuperación administrativa", Toast.LENGTH_LONG).show();
            } catch (Exception ignored) {
                Toast.makeText(this, "No se pudo activar la recuperación administrativa", Toast.LENGTH_LONG).show();
            }
        }
        refreshStatus();
    }

    @Override public final void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent replaces the stored intent so later getIntent calls see the new one. The steps
        // then follow the same order as in onCreate.
        setIntent(intent);
        handleRemoteCommand(intent);
        refreshStatus();
        handleStationEnrollIntent(intent);
    }

    @Override public final void onDestroy() {
        // The callback is unregistered only where it could have been registered, which is API 33
        // and later with a non-null handler.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && backCallback != null) {
            getOnBackInvokedDispatcher().unregisterOnBackInvokedCallback(backCallback);
        }
        backgroundExecutor.shutdownNow();
        super.onDestroy();
    }

    /**
     * Handles back only below API 33, and always consumes it. An open settings panel is closed;
     * outside kiosk mode the activity finishes; while the kiosk is active the key does nothing.
     * Other keys, and all keys on newer versions, get the default handling.
     */
    @Override public final boolean onKeyDown(int keyCode, KeyEvent event) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU && keyCode == KeyEvent.KEYCODE_BACK) {
            if (settingsPanel != null && settingsPanel.getVisibility() == View.VISIBLE) {
                hideSettings();
            } else if (kioskController == null || !kioskController.isKioskActive()) {
                finish();
            }
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * The checks run in a fixed order, and each failing check returns with a toast and leaves
     * state unchanged: an enrollment already running, then missing device owner, then a token that
     * fails TOKEN_PATTERN. Only after all three pass is enrollInProgress set, the inputs disabled,
     * and a ContextRunnable handed to the single background thread with the trimmed token.
     */
    public final void startEnrollment() {
        if (enrollInProgress) {
            return;
        }
        if (!adminManager.isDeviceOwner()) {
            Toast.makeText(this, "Device Owner es obligatorio", Toast.LENGTH_SHORT).show();
            return;
        }
        String token = enrollmentTokenInput.getText().toString().trim();
        if (!TOKEN_PATTERN.matcher(token).matches()) {
            Toast.makeText(this, "Token temporal inválido", Toast.LENGTH_SHORT).show();
            return;
        }
        enrollInProgress = true;
        if ("STATION_ADB".equals(enrollmentMethod)) {
            // Station enrollment keeps the screen on and turns it on through window flags. From
            // API 27, ScreenWakeControl.turnScreenOn is called as well.
            getWindow().addFlags(
                    WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                            | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
                ScreenWakeControl.turnScreenOn(this);
            }
        }
        // commit writes synchronously, so the previous failure code is removed before the
        // background task starts and cannot be read as a result of this attempt.
        stationEnrollment.prefs.edit().remove("last_failure_code").commit();
        enrollButton.setEnabled(false);
        enrollmentTokenInput.setEnabled(false);
        ContextRunnable task = new ContextRunnable(this, token, 0);
        backgroundExecutor.execute(task);
    }

    /**
     * Accepts a kiosk command only when the intent carries a token equal to the one stored in the
     * capresso_remote_kiosk preferences, and the stored command is at most 60 seconds old. A
     * matching token clears every stored value, so each stored command runs at most once.
     */
    public final void handleRemoteCommand(Intent intent) {
        SharedPreferences remoteKioskPrefs = getApplicationContext().getSharedPreferences("capresso_remote_kiosk", Context.MODE_PRIVATE);
        String externalToken = intent == null ? null : intent.getStringExtra("capresso_internal_kiosk_token");
        String storedToken = remoteKioskPrefs.getString("token", null);
        final String action = remoteKioskPrefs.getString("action", null);
        long issuedAt = remoteKioskPrefs.getLong("issued_at", 0L);
        // Tokens of different lengths are rejected before the loop, which therefore only compares
        // strings of equal length.
        boolean authentic = externalToken != null && storedToken != null
                && externalToken.length() == storedToken.length();
        int difference = 0;
        if (authentic) {
            // Constant-time comparison of the one-shot token.
            for (int i = 0; i < externalToken.length(); i++) {
                difference |= externalToken.charAt(i) ^ storedToken.charAt(i);
            }
        }
        // The store is cleared before the age check, so a correct but stale token still consumes
        // the command. For example, issued_at 30000 ms ago gives 30000 <= 60000 and the command
        // runs; 61000 ms ago is rejected and nothing is left to retry. A missing issued_at reads
        // as 0, which is always far more than 60 seconds ago.
        if (authentic && difference == 0) {
            remoteKioskPrefs.edit().clear().commit();
            authentic = System.currentTimeMillis() - issuedAt <= 60000L;
        } else {
            authentic = false;
        }
        // A wrong token, an expired command or a missing action ends here and leaves remoteNotice
        // unchanged.
        if (!authentic || action == null) {
            return;
        }
        try {
            // ENTER acts only while the kiosk is inactive and EXIT only while it is active, so a
            // repeated command is ignored and leaves the notice as it was. OPEN_DEBUG_SETTINGS
            // first stops lock task mode if the kiosk is active, then opens the developer settings
            // screen. Unknown actions do nothing, and any exception from these calls is reported
            // as a rejected action.
            if ("ENTER".equals(action) && !kioskController.isKioskActive()) {
                startLockTask();
                remoteNotice = "Control remoto: kiosco activo";
            } else if ("EXIT".equals(action) && kioskController.isKioskActive()) {
                stopLockTask();
                remoteNotice = "Control remoto: kiosco suspendido";
            } else if ("OPEN_DEBUG_SETTINGS".equals(action)) {
                if (kioskController.isKioskActive()) {
                    stopLockTask();
                }
                startActivity(new Intent(Settings.ACTION_APPLICATION_DEVELOPMENT_SETTINGS));
                remoteNotice = "Control remoto: depuración temporal habilitada";
            }
        } catch (Exception exception) {
            remoteNotice = "Control remoto: acción de kiosco rechazada";
        }
    }

    /**
     * Starts enrollment automatically only when all of these hold: the action is STATION_ENROLL,
     * the device has a device owner, no MDM device id is stored, an enrollment token is stored,
     * and no enrollment is running. It switches the method to STATION_ADB and fills the field from
     * the store before calling startEnrollment, which still checks the token format.
     */
    public final void handleStationEnrollIntent(Intent intent) {
        if (intent != null
                && "com.zalneza.devicemanager.action.STATION_ENROLL".equals(intent.getAction())
                && adminManager.isDeviceOwner()
                && registration.getMdmDeviceId() == null
                && stationEnrollment.getEnrollmentToken() != null
                && !enrollInProgress) {
            enrollmentMethod = "STATION_ADB";
            enrollmentTokenInput.setText(stationEnrollment.getEnrollmentToken());
            enrollButton.setText(R.string.enroll_device);
            startEnrollment();
        }
    }

    /**
     * Returns to the launcher view, clears the emergency challenge text and the desktop tap
     * counter, and refreshes so the launcher reflects the current state.
     */
    public final void hideSettings() {
        settingsPanel.setVisibility(View.GONE);
        launcherPanel.setVisibility(View.VISIBLE);
        emergencyPanel.setVisibility(View.GONE);
        emergencyChallenge.setText("");
        desktopTapCount = 0;
        lastDesktopTapTime = 0L;
        refreshStatus();
    }

    /**
     * Feeds every touch to the gesture detector, but only while the launcher panel is visible. If
     * gestureConsumed is true after the detector has seen the event, the event is swallowed before
     * any child view gets it. Otherwise normal dispatch continues.
     */
    @Override public final boolean dispatchTouchEvent(MotionEvent ev) {
        if (gestureDetector != null && launcherPanel != null
                && launcherPanel.getVisibility() == View.VISIBLE) {
            gestureConsumed = false;
            gestureDetector.onTouchEvent(ev);
            if (gestureConsumed) {
                return true;
            }
        }
        return super.dispatchTouchEvent(ev);
    }

    /**
     * Rebuilds everything from current state on every call: the status report text, the app grid
     * and dock, and the enabled state of the buttons. It runs after lifecycle events, new intents,
     * closing settings and failed launches, so it must not rely on views it created earlier.
     */
    public final void refreshStatus() {
        StringBuilder builder = new StringBuilder();
        boolean owner = adminManager.isDeviceOwner();
        // The device-owner check is read once into owner for most of the report, but the
        // secure-policy line asks again. That line counts the policy as applied only for a device
        // owner with screen capture disabled.
        builder.append("Administrador activo: ")
                .append(((DevicePolicyManager) adminManager.store)
                        .isAdminActive((ComponentName) adminManager.admin) ? "sí" : "no")
                .append("\nDevice Owner: ").append(owner ? "sí" : "no")
                .append("\nPolítica segura: ")
                .append(adminManager.isDeviceOwner()
                        && ((DevicePolicyManager) adminManager.store)
                                .getScreenCaptureDisabled((ComponentName) adminManager.admin)
                        ? "aplicada" : "no aplicada")
                .append("\nKiosco preparado: ").append(kioskController.isKioskReady() ? "sí" : "no")
                .append("\nKiosco activo: ").append(kioskController.isKioskActive() ? "sí" : "no");
        // Launcher apps come only from the cached signed policy.
        SignedEnvelope launcherPolicy = null;
        try {
            // loadActiveEnvelope takes the current time in epoch seconds. Status 1 is shown as
            // active, 2 as a grace period, and any other value as expired. An exception while
            // reading the cache is reported as an invalid cache and leaves launcherPolicy null, so
            // the launcher then shows no apps.
            launcherPolicy = policyStore.loadActiveEnvelope(System.currentTimeMillis() / 1000L);
            if (launcherPolicy == null) {
                builder.append("\nPolítica firmada: no instalada");
            } else {
                builder.append("\nPolítica firmada: v").append(launcherPolicy.version).append(' ')
                        .append(launcherPolicy.status == 1 ? "activa"
                                : launcherPolicy.status == 2 ? "en gracia" : "expirada")
                        .append("\nCumplimiento política firmada: ").append(kioskController.isCompliant(launcherPolicy.policy) ? "sí" : "no");
            }
        } catch (Exception exception) {
            builder.append("\nPolítica firmada: caché inválida");
        }
        // Both containers are emptied before the policy check, so an unavailable policy also
        // removes tiles left from an earlier refresh.
        managedAppsContainer.removeAllViews();
        quickAccessDock.removeAllViews();
        if (launcherPolicy == null || launcherPolicy.status == 3
                || !launcherPolicy.policy.enabled) {
            // Without an active, enabled policy the launcher shows no apps.
            managedAppsSection.setVisibility(View.GONE);
            quickAccessDock.setVisibility(View.GONE);
            launcherEmptyState.setVisibility(View.VISIBLE);
            launcherStatus.setText(R.string.launcher_status_unavailable);
        } else {

        PackageManager packageManager = getPackageManager();
        String[] policyPackages = launcherPolicy.policy.allowedPackages;
        Set<String> availablePackages = new HashSet<>();
        // Only policy packages that have a launch intent are collected here. Apps that are not
        // installed, or have no launcher activity, never become tiles.
        for (String policyPackage : policyPackages) {
            if (packageManager.getLaunchIntentForPackage(policyPackage) != null) {
                availablePackages.add(policyPackage);
            }
        }
        String ownPackage = getPackageName();
        List<String> allowedPackages;
        // allowedPackages keeps policy order and drops nulls, this app's own package, repeats
        // after the first, known system dialers and packages without a launch intent. For example,
        // a policy of [a, b, a, self] with a and b launchable gives [a, b]. If getPackageName
        // returned null, the list is empty and no apps are shown.
        if (ownPackage != null) {
            Set<String> seenPackages = new HashSet<>();
            List<String> launchablePackages = new ArrayList<>();
            for (String policyPackage : policyPackages) {
                if (policyPackage != null && !policyPackage.equals(ownPackage) && seenPackages.add(policyPackage)
                        && !KnownAppPackages.systemDialerPackages.contains(policyPackage)
                        && availablePackages.contains(policyPackage)) {
                    launchablePackages.add(policyPackage);
                }
            }
            allowedPackages = Collections.unmodifiableList(launchablePackages);
        } else {
            allowedPackages = Collections.emptyList();
        }

        // Stored layout: any malformed entry discards the whole layout.
        List<LauncherItem> layoutItems = Collections.emptyList();
        String storedLayout = ((SharedPreferences) layoutStore.primary).getString("layout_v1", null);
        // parseLayout is a labelled block. Every break jumps past it and leaves layoutItems empty,
        // which is the same result as a JSON error caught below.
        parseLayout:
        if (storedLayout != null && storedLayout.length() <= MAX_LAYOUT_CHARS) {
            try {
                JSONObject layoutObject = new JSONObject(storedLayout);
                if (layoutObject.optInt("schema", 0) != LAYOUT_SCHEMA) {
                    break parseLayout;
                }
                JSONArray itemsArray = layoutObject.getJSONArray("items");
                if (itemsArray.length() > MAX_LAYOUT_ITEMS) {
                    break parseLayout;
                }
                List<LauncherItem> parsedItems = new ArrayList<>();
                for (int index = 0; index < itemsArray.length(); index++) {
                    JSONObject itemObject = itemsArray.getJSONObject(index);
                    // Each item must have exactly three keys: id, label and packages. An extra key
                    // makes the count wrong and breaks out, and a missing one makes its getter
                    // throw, which the catch below handles.
                    if (itemObject.length() != 3) {
                        break parseLayout;
                    }
                    String itemId = itemObject.getString("id");
                    String itemLabel = itemObject.getString("label");
                    JSONArray packagesArray = itemObject.getJSONArray("packages");
                    if (packagesArray.length() < 1 || packagesArray.length() > MAX_LAYOUT_ITEM_PACKAGES) {
                        break parseLayout;
                    }
                    List<String> itemPackages = new ArrayList<>();
                    for (int packageIndex = 0; packageIndex < packagesArray.length(); packageIndex++) {
                        String itemPackage = packagesArray.getString(packageIndex);
                        if (!COMPONENT_PACKAGE_PATTERN.matcher(itemPackage).matches()) {
                            break parseLayout;
                        }
                        itemPackages.add(itemPackage);
                    }
                    // An item with one package is stored as a plain app entry, so its id and label
                    // are dropped. Two or more packages make a folder with the stored id and
                    // label, which the merge below checks again.
                    parsedItems.add(itemPackages.size() == 1
                            ? LauncherItem.ofApp(itemPackages.get(0))
                            : LauncherItem.ofFolder(itemId, itemLabel, itemPackages));
                }
                layoutItems = parsedItems;
            } catch (Exception ignored) {
                // An unreadable stored layout leaves the layout empty.
            }
        }

        // Merge the stored layout with the allowed apps; new apps go last.
        Set<String> remainingPackages = new LinkedHashSet<>(allowedPackages);
        // remainingPackages holds the allowed apps not yet placed, in policy order. Removing each
        // package as it is kept means each app appears in at most one item, the first stored item
        // that lists it wins, and packages no longer allowed are dropped. For example, a stored
        // folder [a, b, c] with only a and c still allowed keeps [a, c], and with only a left it
        // becomes a plain app entry.
        List<LauncherItem> reconciledItems = new ArrayList<>();
        Set<String> usedIds = new HashSet<>();
        for (LauncherItem layoutItem : layoutItems) {
            List<String> keptPackages = new ArrayList<>();
            for (String itemPackage : layoutItem.packages) {
                if (remainingPackages.remove(itemPackage)) {
                    keptPackages.add(itemPackage);
                }
            }
            if (!keptPackages.isEmpty()) {
                LauncherItem mergedItem;
                if (keptPackages.size() == 1) {
                    mergedItem = LauncherItem.ofApp(keptPackages.get(0));
                } else {
                    String folderId = layoutItem.itemId;
                    // A stored folder id is reused only if it has the expected shape and no
                    // earlier item has taken it. Otherwise a new random id is made, which matches
                    // FOLDER_ID_PATTERN because a UUID string is 36 lowercase hex digits and
                    // hyphens.
                    if (folderId == null || !FOLDER_ID_PATTERN.matcher(folderId).matches() || usedIds.contains(folderId)) {
                        folderId = "folder:" + UUID.randomUUID();
                    }
                    // The label is trimmed before the check, so a label of only spaces becomes
                    // empty and falls back to Carpeta.
                    String folderLabel = layoutItem.label.trim();
                    if (!FOLDER_LABEL_PATTERN.matcher(folderLabel).matches()) {
                        folderLabel = "Carpeta";
                    }
                    mergedItem = LauncherItem.ofFolder(folderId, folderLabel, keptPackages);
                }
                // Items whose id is already used are skipped, so the final list never holds two
                // items with the same id.
                if (usedIds.add(mergedItem.itemId)) {
                    reconciledItems.add(mergedItem);
                }
            }
        }
        // Allowed apps that no stored item placed are appended in policy order, so a newly allowed
        // app appears at the end of the grid.
        for (String remainingPackage : remainingPackages) {
            LauncherItem appItem = LauncherItem.ofApp(remainingPackage);
            if (usedIds.add(appItem.itemId)) {
                reconciledItems.add(appItem);
            }
        }
        // The reconciled list is set on layoutStore before saveLayout runs, and the tiles below
        // are drawn from that same field. The grid therefore shows exactly the list handed over
        // for saving.
        layoutStore.secondary = reconciledItems;
        layoutStore.saveLayout();
        for (LauncherItem launcherItem : (List<LauncherItem>) layoutStore.secondary) {
            LinearLayout appTile = new LinearLayout(this);
            appTile.setOrientation(LinearLayout.VERTICAL);
            appTile.setGravity(Gravity.CENTER);
            appTile.setPadding(dp(8), dp(14), dp(8), dp(12));
            appTile.setClickable(true);
            appTile.setFocusable(true);
            // A folder shows its stored label and announces its app count, for example Caja, 3
            // aplicaciones. An app shows and announces its installed label from getAppLabel.
            String appLabel = launcherItem.isFolder() ? launcherItem.label
                    : getAppLabel(packageManager, launcherItem.packages.get(0));
            appTile.setContentDescription(launcherItem.isFolder()
                    ? launcherItem.label + ", " + launcherItem.packages.size() + " aplicaciones"
                    : appLabel);
            appTile.setBackgroundResource(R.drawable.bg_managed_app_tile);
            appTile.setElevation(dp(2));
            GridLayout.LayoutParams appCellParams = new GridLayout.LayoutParams();
            // A width of 0 with a column weight of 1 makes the columns share each row's width
            // equally. The height is fixed at 134 dp.
            appCellParams.width = 0;
            appCellParams.height = dp(134);
            appCellParams.columnSpec = GridLayout.spec(GridLayout.UNDEFINED, 1f);
            appCellParams.setMargins(dp(4), dp(5), dp(4), dp(5));
            appTile.setLayoutParams(appCellParams);
            View iconView;
            if (launcherItem.isFolder()) {
                FrameLayout preview = new FrameLayout(this);
                preview.setLayoutParams(new LinearLayout.LayoutParams(dp(58), dp(58)));
                preview.setBackgroundResource(R.drawable.bg_folder_icon);
                int miniSize = dp(23);
                int[] miniOffsets = { 6, 29 };
                // The folder preview draws at most the first four apps in a two-by-two grid. index
                // % 2 picks the column offset and index / 2 the row offset, so indexes 0 to 3 sit
                // at (6,6), (29,6), (6,29) and (29,29) dp. A 23 dp icon placed at 29 dp ends at 52
                // dp, inside the 58 dp preview.
                for (int index = 0; index < Math.min(4, launcherItem.packages.size()); index++) {
                    ImageView mini = new ImageView(this);
                    FrameLayout.LayoutParams miniParams = new FrameLayout.LayoutParams(miniSize, miniSize);
                    miniParams.leftMargin = dp(miniOffsets[index % 2]);
                    miniParams.topMargin = dp(miniOffsets[index / 2]);
                    mini.setLayoutParams(miniParams);
                    mini.setScaleType(ImageView.ScaleType.FIT_CENTER);
                    String childPackage = launcherItem.packages.get(index);
                    Drawable childIcon;
                    try {
                        childIcon = packageManager.getApplicationIcon(childPackage);
                    } catch (PackageManager.NameNotFoundException ignored) {
                        childIcon = getDrawable(R.drawable.capresso_isotipo_rojo);
                    }
                    mini.setImageDrawable(childIcon);
                    mini.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
                    preview.addView(mini);
                }
                iconView = preview;
            } else {
                iconView = createAppIcon(packageManager, launcherItem.packages.get(0), 58);
            }
            appTile.addView(iconView);
            TextView labelView = new TextView(this);
            LinearLayout.LayoutParams labelParams =
                    new LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.MATCH_PARENT,
                            LinearLayout.LayoutParams.WRAP_CONTENT);
            labelParams.topMargin = dp(7);
            labelView.setLayoutParams(labelParams);
            labelView.setGravity(Gravity.CENTER);
            labelView.setEllipsize(TextUtils.TruncateAt.END);
            labelView.setIncludeFontPadding(false);
            labelView.setLineSpacing(dp(2), 1f);
            labelView.setMaxLines(2);
            labelView.setText(appLabel);
            labelView.setTextColor(getColor(R.color.capresso_ink));
            labelView.setTextSize(13f);
            labelView.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
            labelView.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
            appTile.addView(labelView);
            // Each tile passes its LauncherItem to the click, long-click and drag listeners, and
            // the click listener also gets the package manager.
            appTile.setOnClickListener(new FolderClickListener(this, launcherItem, packageManager));
            appTile.setOnLongClickListener(new ItemLongClickListener(this, launcherItem));
            appTile.setOnDragListener(new AppDragListener(this, launcherItem));
            managedAppsContainer.addView(appTile);
        }
        // Preferred apps first, then fill up to three from the allowed list.
        List<String> quickAppList = new ArrayList<>();
        // Allowed chat apps from KnownAppPackages come first, in that list's order. The next loop
        // then adds other allowed apps in policy order until the list reaches three. For example,
        // with chat app w allowed and an allowed list of [x, w, y, z], the dock gets [w, x, y].
        for (String preferredPackage : KnownAppPackages.chatPackages) {
            if (allowedPackages.contains(preferredPackage)) {
                quickAppList.add(preferredPackage);
            }
        }
        for (String allowedPackage : allowedPackages) {
            if (quickAppList.size() == 3) {
                break;
            }
            if (!quickAppList.contains(allowedPackage)) {
                quickAppList.add(allowedPackage);
            }
        }
        List<String> quickAppPackages = Collections.unmodifiableList(quickAppList);
        for (String appPackage : quickAppPackages) {
            LinearLayout shortcut = new LinearLayout(this);
            LinearLayout.LayoutParams shortcutParams =
                    new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1f);
            shortcutParams.setMargins(dp(5), 0, dp(5), 0);
            shortcut.setLayoutParams(shortcutParams);
            shortcut.setOrientation(LinearLayout.VERTICAL);
            shortcut.setGravity(Gravity.CENTER);
            shortcut.setClickable(true);
            shortcut.setFocusable(true);
            shortcut.setContentDescription(getAppLabel(packageManager, appPackage) + ", acceso rápido");
            shortcut.addView(createAppIcon(packageManager, appPackage, 40));
            TextView shortcutLabel = new TextView(this);
            LinearLayout.LayoutParams shortcutLabelParams =
                    new LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.MATCH_PARENT,
                            LinearLayout.LayoutParams.WRAP_CONTENT);
            shortcutLabelParams.topMargin = dp(3);
            shortcutLabel.setLayoutParams(shortcutLabelParams);
            shortcutLabel.setEllipsize(TextUtils.TruncateAt.END);
            shortcutLabel.setGravity(Gravity.CENTER);
            shortcutLabel.setIncludeFontPadding(false);
            shortcutLabel.setMaxLines(1);
            shortcutLabel.setText(getAppLabel(packageManager, appPackage));
            shortcutLabel.setTextColor(getColor(R.color.capresso_ink));
            shortcutLabel.setTextSize(11f);
            shortcutLabel.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
            shortcut.addView(shortcutLabel);
            // A dock shortcut passes only its package name to StringClickListener, while a grid
            // tile passes its whole LauncherItem.
            shortcut.setOnClickListener(new StringClickListener(this, appPackage));
            quickAccessDock.addView(shortcut);
        }
        // Visibility depends on allowedPackages, not on the drawn items. An active policy whose
        // apps are all missing or filtered out shows the empty state and the unavailable status.
        boolean hasApps = !allowedPackages.isEmpty();
        managedAppsSection.setVisibility(hasApps ? View.VISIBLE : View.GONE);
        quickAccessDock.setVisibility(hasApps ? View.VISIBLE : View.GONE);
        launcherEmptyState.setVisibility(hasApps ? View.GONE : View.VISIBLE);
        launcherStatus.setText(hasApps
                ? getString(R.string.launcher_status_ready, launcherPolicy.version)
                : getString(R.string.launcher_status_unavailable));
        }
        if (!remoteNotice.isEmpty()) {
            builder.append("\n").append(remoteNotice);
        }
        // A last_success timestamp above 0 is shown as a date and takes priority. The stored error
        // is shown only when no success has been recorded.
        SharedPreferences remoteSyncState = getApplicationContext().getSharedPreferences("capresso_remote_sync_status", Context.MODE_PRIVATE);
        if (remoteSyncState.getLong("last_success", 0L) > 0L) {
            builder.append("\nÚltima sincronización remota: ").append(new Date(remoteSyncState.getLong("last_success", 0L)));
        } else if (remoteSyncState.getString("last_error", null) != null) {
            builder.append("\nSincronización remota: ").append(remoteSyncState.getString("last_error", null));
        }
        SharedPreferences emergencyAudit = getApplicationContext()
                .getSharedPreferences("capresso_emergency_recovery_audit", Context.MODE_PRIVATE);
        String auditRequestId = emergencyAudit.getString("request_id", null);
        long auditUsedAt = emergencyAudit.getLong("used_at", 0L);
        String emergencyAuditNotice;
        // The emergency recovery line appears only when both a request id and a use time are
        // stored. An uploaded_at above 0 marks it as centrally audited; otherwise it is shown as
        // pending.
        if (auditRequestId != null && auditUsedAt > 0L) {
            boolean uploaded = emergencyAudit.getLong("uploaded_at", 0L) > 0L;
            emergencyAuditNotice = "Recuperación física "
                    + (uploaded ? "auditada centralmente" : "pendiente de auditoría central")
                    + ": " + auditRequestId + " · " + new Date(auditUsedAt);
        } else {
            emergencyAuditNotice = null;
        }
        if (emergencyAuditNotice != null) {
            builder.append("\n").append(emergencyAuditNotice);
        }
        builder.append("\n");
        String recoveryMessage;
        // Recovery has four possible messages. Without a device owner it reports that. With no
        // reset token, including when reading it throws, it reports pending local preparation.
        // With a token, it reports ready if the token is active, or asks for the current PIN to be
        // confirmed if not.
        if (!recoveryManager.policyManager.isDeviceOwnerApp(recoveryManager.context.getPackageName())) {
            recoveryMessage = "Recuperación de bloqueo: Device Owner inactivo";
        } else {
            byte[] resetToken = null;
            try {
                resetToken = recoveryManager.loadResetToken();
            } catch (Exception ignored) {
                // Treated as a token that is not prepared yet.
            }
            if (resetToken == null) {
                recoveryMessage = "Recuperación de bloqueo: pendiente de preparación local";
            } else {
                recoveryMessage = recoveryManager.policyManager.isDeviceOwnerApp(recoveryManager.context.getPackageName())
                        && recoveryManager.policyManager.isResetPasswordTokenActive(recoveryManager.adminComponent)
                        ? "Recuperación de bloqueo: lista"
                        : "Recuperación de bloqueo: requiere confirmar el PIN actual";
            }
        }
        builder.append(recoveryMessage);
        SharedPreferences installState = getSharedPreferences("capresso_apk_install_state", Context.MODE_PRIVATE);
        String installMessage;
        // With no stored status the line reports no installs. Otherwise status 0 reads as
        // installed, and any other value is shown as a failure with that code, for example app v12
        // falló (5). A missing version code shows as -1.
        if (!installState.contains("status")) {
            installMessage = "sin instalaciones";
        } else {
            int installStatus = installState.getInt("status", PackageInstaller.STATUS_FAILURE);
            installMessage = installState.getString("package_name", "apk") + " v"
                    + installState.getLong("version_code", -1L)
                    + (installStatus == PackageInstaller.STATUS_SUCCESS ? " instalada" : " falló (" + installStatus + ")");
        }
        builder.append("\nAPK privada: ").append(installMessage);
        if (!extraNotice.isEmpty()) {
            builder.append("\n").append(extraNotice);
        }
        // Device key details are read only for a device owner, and ensureDeviceKey is called on
        // every refresh while owner is true. The printed alias is a fixed string, not read from
        // the key info. Any exception is reduced to its class name in the status text.
        if (owner) {
            try {
                DeviceKeyInfo info = identityKey.ensureDeviceKey();
                builder.append("\n\nIdentidad criptográfica: lista")
                        .append("\nAlias: ").append(MdmClient.KEY_ALIAS)
                        .append("\nProtección: ").append(info.securityLevel)
                        .append("\nHardware-backed: ").append(info.hardwareBacked ? "sí" : "no")
                        .append("\nHuella pública SHA-256:\n").append(info.fingerprintSha256)
                        .append("\n\nUID aleatorio de la app: ").append(registration.getRandomUid());
                String mdmDeviceId = registration.getMdmDeviceId();
                // The MDM id, its status and the key id appear only once a device id is stored.
                // The key id defaults to the identity alias when no active key id is stored.
                if (mdmDeviceId != null) {
                    builder.append("\nDispositivo MDM: ").append(mdmDeviceId)
                            .append("\nEstado MDM: ").append(registration.prefs.getString("device_status", null))
                            .append("\nClave operativa: ").append(registration.prefs.getString("active_key_id", MdmClient.KEY_ALIAS));
                    if (!adminNotice.isEmpty()) {
                        builder.append("\n").append(adminNotice);
                    }
                    if (!deviceNotice.isEmpty()) {
                        builder.append("\n").append(deviceNotice);
                    }
                    if (!kioskNotice.isEmpty()) {
                        builder.append("\n").append(kioskNotice);
                    }
                } else {
                    builder.append("\nDispositivo MDM: pendiente de enrolamiento");
                }
            } catch (Exception exception) {
                builder.append("\n\nIdentidad criptográfica: error controlado")
                        .append("\nTipo: ").append(exception.getClass().getSimpleName());
            }
        } else {
            builder.append("\n\nLa clave del dispositivo se generará únicamente después de activar Device Owner.");
        }
        statusText.setText(builder.toString());
        // Buttons follow the fresh state. Enrollment controls are enabled only for a device owner
        // with no MDM device id. The kiosk stop button is also enabled while the kiosk is only
        // prepared. The screen lock and fingerprint setup buttons are enabled only while the kiosk
        // is not active.
        applyBaselineButton.setEnabled(owner);
        clearBaselineButton.setEnabled(owner);
        verifyIdentityButton.setEnabled(owner);
        enrollButton.setEnabled(owner && registration.getMdmDeviceId() == null);
        enrollmentTokenInput.setEnabled(owner && registration.getMdmDeviceId() == null);
        startKioskButton.setEnabled(owner && !kioskController.isKioskActive());
        stopKioskButton.setEnabled(owner && (kioskController.isKioskActive() || kioskController.isKioskReady()));
        boolean securitySetupReady = owner && !kioskController.isKioskActive();
        configureScreenLockButton.setEnabled(securitySetupReady);
        enrollFingerprintButton.setEnabled(securitySetupReady);
    }

    /**
     * Launches an app only when the policy read at the moment of the click exists, is not in
     * status 3, is enabled and lists the package. This app's own package and null are refused. Any
     * refusal, missing launch intent or launch exception shows the unavailable toast and calls
     * refreshStatus, so the grid is rebuilt from the current policy.
     */
    public final void launchManagedApp(String packageName) {
        try {
            SignedEnvelope activePolicy = policyStore.loadActiveEnvelope(System.currentTimeMillis() / 1000L);
            if (activePolicy != null) {
                PolicyConfig policyConfig = activePolicy.policy;
                if (activePolicy.status != 3 && policyConfig.enabled) {
                    String ownPackage = getPackageName();
                    String[] allowedPackages = policyConfig.allowedPackages;
                    if (packageName != null && !packageName.equals(ownPackage) && allowedPackages != null) {
                        for (String allowedPackage : allowedPackages) {
                            if (packageName.equals(allowedPackage)) {
                                Intent launchIntent = getPackageManager().getLaunchIntentForPackage(packageName);
                                // A listed package with no launch intent is turned into an
                                // exception, so it takes the same toast-and-refresh path as a
                                // package the policy does not list.
                                if (launchIntent == null) {
                                    throw new PackageManager.NameNotFoundException(packageName);
                                }
                                startActivity(launchIntent);
                                return;
                            }
                        }
                    }
                }
            }
            throw new SecurityException("APP_NOT_ALLOWLISTED");
        } catch (Exception exception) {
            Toast.makeText(this, R.string.managed_app_unavailable, Toast.LENGTH_SHORT).show();
            refreshStatus();
        }
    }

}
