/*
 * Turns a double tap into a screen lock while kiosk mode is active, using the accessibility
 * service's global lock action.
 */
package app.mdm;

import android.accessibilityservice.AccessibilityService;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.Toast;

import com.zalneza.devicemanager.MainActivity;
import com.zalneza.devicemanager.ScreenLockAccessibilityService;

public final class DoubleTapListener extends GestureDetector.SimpleOnGestureListener {
    public final MainActivity activity;

    public DoubleTapListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final boolean onDown(MotionEvent motionEvent) {
        return true;
    }

    @Override
    public final boolean onDoubleTap(MotionEvent motionEvent) {
        if (!activity.kioskController.isKioskActive()) {
            return false;
        }
        // Set before the lock attempt, so the tap counts as handled even if locking fails.
        activity.gestureConsumed = true;
        AccessibilityService service = ScreenLockAccessibilityService.instance.get();
        // A missing service or a refused lock action asks the user to enable the accessibility
        // service.
        if (service == null || !service.performGlobalAction(AccessibilityService.GLOBAL_ACTION_LOCK_SCREEN)) {
            Toast.makeText(activity, "Habilita Bloqueo de pantalla Acme",
                    Toast.LENGTH_LONG).show();
        }
        return true;
    }
}
