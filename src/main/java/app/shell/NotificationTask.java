/*
 * Runnable that runs device-alert registration in steps chosen by mode. Mode 0 registers the
 * device off the UI thread, then posts a mode 1 copy carrying the outcome text. Mode 1 runs on the
 * UI thread, clears the activity's busy flag and shows that text. Any other mode unregisters a
 * stored token when it was saved for a different wallet.
 */
package app.shell;

import android.content.Context;
import android.content.SharedPreferences;

import app.alerts.SignalAlerts;
import com.dalnefen.signal.MainActivity;

import java.io.IOException;

public final class NotificationTask implements Runnable {
    public final MainActivity activity;
    public final int mode;
    /**
     * Holds the session cookies in mode 0, the message to toast in mode 1, and the wallet in any
     * other mode.
     */
    public final String value;

    public NotificationTask(MainActivity a, String value, int mode) {
        this.mode = mode;
        this.activity = a;
        this.value = value;
    }

    @Override public void run() {
        MainActivity a = this.activity;
        switch (mode) {
            case 0:
                String message = "Could not enable device alerts. Try again shortly.";
                // Only an IOException supplies its own message; any other failure keeps the
                // generic retry text.
                try { SignalAlerts.registerDevice(a, value); message = "Device notifications enabled."; } catch (IOException ex) { message = ex.getMessage(); } catch (Exception ignored) {}
                a.runOnUiThread(new NotificationTask(a, message, 1));
                break;
            case 1:
                a.notificationBusy = false;
                if (!a.destroyed) a.toast(value);
                break;
            default:
                SharedPreferences preferences = a.getSharedPreferences("signal_notifications", Context.MODE_PRIVATE);
                if (preferences.contains("token") && !value.equals(preferences.getString("wallet", ""))) SignalAlerts.unregisterDevice(a);
                break;
        }
    }
}
