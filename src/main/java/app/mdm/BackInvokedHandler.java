/*
 * Decides what the system back gesture does. If the settings panel is showing, it is hidden;
 * otherwise the activity finishes, unless kiosk mode is active, in which case back is ignored. A
 * null panel or controller skips its check instead of failing.
 */
package app.mdm;

import android.view.View;
import android.window.OnBackInvokedCallback;

import com.zalneza.devicemanager.MainActivity;

public final class BackInvokedHandler implements OnBackInvokedCallback {
    public final MainActivity activity;

    public BackInvokedHandler(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onBackInvoked() {
        View settingsPanel = activity.settingsPanel;
        if (settingsPanel != null && settingsPanel.getVisibility() == View.VISIBLE) {
            activity.hideSettings();
            return;
        }
        LockChecker kioskController = activity.kioskController;
        if (kioskController == null || !kioskController.isKioskActive()) {
            activity.finish();
        }
    }
}
