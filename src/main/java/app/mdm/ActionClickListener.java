/*
 * Handles taps on the main screen's buttons by switching on a fixed action number, and each case
 * works directly on the activity's panels, counters and helpers. Most cases change what is visible
 * or open a system settings screen. Case 2 counts desktop taps and, on the seventh, creates a
 * one-time recovery code, stores only its digest with an expiry, and shows the code. Case 3 passes
 * a status sync to the activity's background executor, which later re-enables the refresh button
 * on the UI thread. Any unmatched action number starts enrollment.
 */
package app.mdm;

import android.app.admin.DevicePolicyManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.View;
import android.widget.Toast;

import com.zalneza.devicemanager.MainActivity;
import com.zalneza.devicemanager.oficialcandidate.R;

import java.security.SecureRandom;
import java.util.Base64;

public final class ActionClickListener implements View.OnClickListener {
    /**
     * Chooses the branch in onClick: 0 to 6 have their own cases, and every other value falls
     * through to enrollment.
     */
    public final int actionId;
    public final MainActivity activity;

    public ActionClickListener(MainActivity activity, int actionId) {
        this.actionId = actionId;
        this.activity = activity;
    }

    @Override
    public final void onClick(View v) {
        MainActivity mainActivity = activity;
        // Stays true unless the signature check in case 6 reports failure, and no other case reads
        // it.
        boolean verified = true;
        switch (actionId) {
            case 0:
                mainActivity.launcherPanel.setVisibility(View.GONE);
                mainActivity.settingsPanel.setVisibility(View.VISIBLE);
                mainActivity.emergencyPanel.setVisibility(View.GONE);
                // Clears any recovery code still on screen and resets the tap counter, so opening
                // settings abandons a tap sequence that is only partly done.
                mainActivity.emergencyChallenge.setText("");
                mainActivity.desktopTapCount = 0;
                mainActivity.lastDesktopTapTime = 0L;
                mainActivity.refreshStatus();
                return;
            case 1: {
                mainActivity.hideSettings();
                return;
            }
            case 2: {
                long elapsedRealtime = SystemClock.elapsedRealtime();
                // lastDesktopTapTime marks the start of the tap window, not the latest tap,
                // because it is set only here. All seven taps must therefore land within 8000 ms
                // of the first one, or counting starts over.
                if (mainActivity.lastDesktopTapTime == 0 || elapsedRealtime - mainActivity.lastDesktopTapTime > 8000L) {
                    mainActivity.lastDesktopTapTime = elapsedRealtime;
                    mainActivity.desktopTapCount = 0;
                }
                mainActivity.desktopTapCount++;
                // A toast appears only when three or fewer taps are left: taps 4, 5 and 6 show 3,
                // 2 and 1, and taps 1 to 3 are silent.
                int remainingTaps = 7 - mainActivity.desktopTapCount;
                if (remainingTaps > 0) {
                    if (remainingTaps <= 3) {
                        Toast.makeText(mainActivity, mainActivity.getString(
                                R.string.emergency_taps_remaining, remainingTaps), Toast.LENGTH_SHORT)
                                .show();
                        return;
                    }
                    return;
                }
                // The counter is reset before the device-owner check, so a refused attempt still
                // needs seven new taps.
                mainActivity.desktopTapCount = 0;
                mainActivity.lastDesktopTapTime = 0L;
                if (!mainActivity.adminManager.isDeviceOwner()) {
                    Toast.makeText(mainActivity, "Recuperación no disponible: Device Owner inactivo",
                            Toast.LENGTH_LONG).show();
                    return;
                }
                SharedPreferences sharedPreferences = mainActivity.getApplicationContext()
                        .getSharedPreferences("capresso_emergency_recovery", Context.MODE_PRIVATE);
                long currentTimeMillis = System.currentTimeMillis();
                SecureRandom secureRandom = new SecureRandom();
                char[] alphabet = Base32Encoder.ALPHABET;
                byte[] randomBytes = new byte[10];
                secureRandom.nextBytes(randomBytes);
                StringBuilder sb = new StringBuilder(19);
                // Base32-encode 80 random bits into 16 characters, grouped by four with dashes
                int bitBuffer = 0;
                int charCount = 0;
                int bitCount = 0;
                // Each byte adds 8 bits, and each pass of the inner loop takes the top 5 unread
                // bits. Byte 0 gives one character and leaves 3 bits, byte 1 raises that to 11 and
                // gives two more, leaving 1. Over the ten bytes exactly 16 characters come out
                // with no bits left over.
                for (int byteIndex = 0; byteIndex < 10; byteIndex++) {
                    bitBuffer = (bitBuffer << 8) | (randomBytes[byteIndex] & 0xFF);
                    bitCount += 8;
                    while (bitCount >= 5 && charCount < 16) {
                        bitCount -= 5;
                        if (charCount > 0 && (charCount % 4) == 0) {
                            sb.append('-');
                        }
                        // At most the low 12 bits of bitBuffer are ever read, so bits shifted out
                        // of the top of the int do not matter.
                        sb.append(alphabet[(bitBuffer >> bitCount) & 31]);
                        charCount++;
                    }
                }
                String challenge = sb.toString();
                // Only the Base64 form of the code's digest is stored, and the plain code exists
                // only in the panel text.
                String challengeHash = Base64.getEncoder()
                        .encodeToString(Base32Encoder.digest(challenge));
                // The code expires 300000 ms, or five minutes, after it is made.
                long expiresAt = currentTimeMillis + 300000L;
                // clear() drops any earlier code and attempt count. commit() writes synchronously,
                // and a failed write throws instead of showing a code that cannot be checked.
                if (!sharedPreferences.edit().clear().putString("challenge_hash", challengeHash)
                        .putLong("expires_at", expiresAt)
                        .putInt("attempts", 0)
                        .commit()) {
                    throw new IllegalStateException("RECOVERY_STORE_FAILED");
                }
                mainActivity.emergencyChallenge.setText(challenge);
                mainActivity.emergencyPanel.setVisibility(View.VISIBLE);
                Toast.makeText(mainActivity, R.string.emergency_armed, Toast.LENGTH_LONG)
                        .show();
                return;
            }
            case 3:
                // Without a device id from registration, no sync is attempted and the status is
                // only redrawn.
                if (mainActivity.registration.getMdmDeviceId() == null) {
                    mainActivity.refreshStatus();
                    return;
                }
                // The button stays disabled until the UiResultRunnable posted by BackgroundTask 0
                // re-enables it, which blocks repeat taps while a sync runs.
                mainActivity.refreshButton.setEnabled(false);
                mainActivity.backgroundExecutor.execute(new BackgroundTask(mainActivity, 0));
                return;
            case 4:
                if (mainActivity.kioskController.isKioskActive()) {
                    Toast.makeText(mainActivity,
                            "Configura el bloqueo antes de entregar el teléfono en kiosco",
                            Toast.LENGTH_LONG).show();
                    return;
                }
                try {
                    Intent intent = new Intent(DevicePolicyManager.ACTION_SET_NEW_PASSWORD);
                    // The flag is set before startActivity so it is already true when the lock
                    // screen returns, and the catch clears it if the screen cannot be opened.
                    mainActivity.recoveryArmed = true;
                    mainActivity.startActivity(intent);
                    Toast.makeText(mainActivity, "Crea o confirma tu PIN o patrón en Android",
                            Toast.LENGTH_LONG)
                            .show();
                    return;
                } catch (Exception e) {
                    mainActivity.recoveryArmed = false;
                    Toast.makeText(mainActivity,
                            "Android no pudo abrir la configuración del bloqueo",
                            Toast.LENGTH_LONG).show();
                    return;
                }
            case 5:
                if (mainActivity.kioskController.isKioskActive()) {
                    Toast.makeText(mainActivity,
                            "Registra la huella antes de entregar el teléfono en kiosco",
                            Toast.LENGTH_LONG).show();
                    return;
                }
                try {
                    // Devices at Build.VERSION_CODES.R (API 30) or later get the biometric
                    // enrollment screen, and older ones get the general security settings.
                    mainActivity.startActivity(
                            Build.VERSION.SDK_INT >= Build.VERSION_CODES.R ? new Intent(Settings.ACTION_BIOMETRIC_ENROLL)
                                    : new Intent(Settings.ACTION_SECURITY_SETTINGS));
                    return;
                } catch (Exception e) {
                    Toast.makeText(mainActivity, "Android no pudo abrir el registro de huella",
                            Toast.LENGTH_LONG).show();
                    return;
                }
            case 6: {
                try {
                    if (!mainActivity.identityKey.verifySignature()) {
                        verified = false;
                    }
                    Toast.makeText(mainActivity, verified ? "Firma local verificada" : "Firma local inválida", Toast.LENGTH_SHORT)
                            .show();
                } catch (Exception e) {
                    Toast.makeText(mainActivity, "No se pudo verificar la firma local", Toast.LENGTH_SHORT).show();
                }
                mainActivity.refreshStatus();
                return;
            }
            default: {
                mainActivity.startEnrollment();
                return;
            }
        }
    }
}
