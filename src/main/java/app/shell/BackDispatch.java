/*
 * Registers a BackPressCallback on the platform back dispatcher at default priority, so system
 * back gestures reach the activity.
 */
package app.shell;

import android.window.OnBackInvokedDispatcher;

public abstract class BackDispatch {
    public static void registerBackCallback(OnBackInvokedDispatcher dispatcher, BackPressCallback callback) {
        dispatcher.registerOnBackInvokedCallback(OnBackInvokedDispatcher.PRIORITY_DEFAULT, callback);
    }
}
