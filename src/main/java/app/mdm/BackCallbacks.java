/*
 * Registers the given back-invocation callback on a dispatcher at the platform's default priority,
 * as a static helper with no state.
 */
package app.mdm;

import android.window.OnBackInvokedDispatcher;

public abstract class BackCallbacks {

    public static void registerBackCallback(

            OnBackInvokedDispatcher dispatcher,

            android.window.OnBackInvokedCallback callback

    ) {

        dispatcher.registerOnBackInvokedCallback(

                OnBackInvokedDispatcher.PRIORITY_DEFAULT,

                callback

        );

    }

}
