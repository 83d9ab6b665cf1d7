package app.mdm;

import android.view.View;
import android.window.OnBackInvokedCallback;

import com.zalneza.devicemanager.MainActivity;

/**
 * Back handling: close settings first; otherwise finish only when no kiosk mode is active.
 */
public final class BackInvokedHandler implements OnBackInvokedCallback {
    public final MainActivity activity;

    public BackInvokedHandler(MainActivity mainActivity) {
        this.activity = mainActivity;
    }

    @Override
    public final void onBackInvoked() {
        MainActivity mainActivity = activity;
        View settingsPanel = mainActivity.settingsPanel;
        // 0 is View.VISIBLE.
        if (settingsPanel != null && settingsPanel.getVisibility() == 0) {
            mainActivity.hideSettings();
            return;
        }
        LockChecker kioskController = mainActivity.kioskController;
        // A null controller counts as not in kiosk, so back still finishes the activity.
        if (kioskController == null || !kioskController.isKioskActive()) {
            mainActivity.finish();
        }
    }
}
