/*
 * Publishes the connected accessibility service through a static AtomicReference that other code
 * reads to reach it; the event and interrupt callbacks do nothing.
 */
package com.zalneza.devicemanager;

import android.accessibilityservice.AccessibilityService;
import android.content.Intent;
import android.view.accessibility.AccessibilityEvent;

import java.util.concurrent.atomic.AtomicReference;

/**
 * Lets the kiosk lock the screen; instance holds the connected service, or null.
 */
public final class ScreenLockAccessibilityService extends AccessibilityService {
    public static final AtomicReference<ScreenLockAccessibilityService> instance = new AtomicReference<>();

    @Override protected final void onServiceConnected() {
        instance.set(this);
    }

    @Override public final boolean onUnbind(Intent intent) {
        // compareAndSet clears the reference only if it still holds this instance, so a newer
        // connection is not wiped by an older instance's unbind or destroy.
        instance.compareAndSet(this, null);
        return super.onUnbind(intent);
    }

    @Override public final void onDestroy() {
        instance.compareAndSet(this, null);
        super.onDestroy();
    }

    @Override public final void onAccessibilityEvent(AccessibilityEvent event) {
    }

    @Override public final void onInterrupt() {
    }
}
