/*
 * Adapter for the platform back dispatcher that routes every back invocation to the activity's
 * handleBack.
 */
package app.shell;

import android.window.OnBackInvokedCallback;

import com.dalnefen.signal.MainActivity;

public final class BackPressCallback implements OnBackInvokedCallback {
    public final MainActivity activity;

    public BackPressCallback(MainActivity a) { this.activity = a; }

    @Override public void onBackInvoked() {
        activity.handleBack();
    }
}
