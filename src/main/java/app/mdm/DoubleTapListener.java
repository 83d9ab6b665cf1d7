package app.mdm;

import android.accessibilityservice.AccessibilityService;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.Toast;

import com.zalneza.devicemanager.MainActivity;
import com.zalneza.devicemanager.ScreenLockAccessibilityService;

public final class DoubleTapListener extends GestureDetector.SimpleOnGestureListener {
    public final MainActivity activity;

    public DoubleTapListener(MainActivity mainActivity) {
        this.activity = mainActivity;
    }

    @Override
    public final boolean onDown(MotionEvent motionEvent) {
        // Returning true on down is required, or the detector never reports the double tap.
        return true;
    }

    @Override
    public final boolean onDoubleTap(MotionEvent motionEvent) {
        MainActivity mainActivity = activity;
        // Outside kiosk mode the double tap is not consumed.
        if (!mainActivity.kioskController.isKioskActive()) {
            return false;
        }
        mainActivity.gestureConsumed = true;
        AccessibilityService instance = (ScreenLockAccessibilityService)
                ScreenLockAccessibilityService.instance.get();
        // 8 is GLOBAL_ACTION_LOCK_SCREEN; a missing service or a refused action asks the user to
        // enable the accessibility service.
        if (instance == null || !instance.performGlobalAction(8)) {
            Toast.makeText(mainActivity, "Habilita Bloqueo de pantalla Acme",
                    Toast.LENGTH_LONG).show();
        }
        return true;
    }
}
