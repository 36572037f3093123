/*
 * Runnable that runs device-alert registration in steps chosen by mode. Mode 0 registers the
 * device off the UI thread, then posts a mode 1 copy carrying the outcome text. Mode 1 runs on the
 * UI thread, clears the activity's busy flag and shows that text. Any other mode unregisters a
 * stored token when it was saved for a different wallet.
 */
package app.shell;

import android.content.SharedPreferences;

import app.alerts.SignalAlerts;
import com.dalnefen.signal.MainActivity;

import java.io.IOException;

public final class NotificationTask implements Runnable {
    public final MainActivity activity;
    public final int mode;
    /**
     * Holds the wallet in mode 0 and the default mode, but the message to toast in mode 1.
     */
    public final String wallet;

    public NotificationTask(MainActivity a, String w, int m) {
        this.mode = m;
        this.activity = a;
        this.wallet = w;
    }

    @Override public void run() {
        int m = this.mode;
        java.lang.String w = wallet;
        MainActivity a = this.activity;
        switch (m) {
            case 0:
                java.lang.String m1 = "Could not enable device alerts. Try again shortly.";
                // Only an IOException supplies its own message; any other failure keeps the
                // generic retry text.
                try { SignalAlerts.registerDevice(a, w); m1 = "Device notifications enabled."; } catch (IOException ex) { m1 = ex.getMessage(); } catch (Exception ignored) {}
                a.runOnUiThread(new NotificationTask(a, m1, 1));
                break;
            case 1:
                a.notificationBusy = false;
                if (!a.destroyed) a.toast(w);
                break;
            default:
                SharedPreferences p = a.getSharedPreferences("signal_notifications", 0);
                if (p.contains("token") && !w.equals(p.getString("wallet", ""))) SignalAlerts.unregisterDevice(a);
                break;
        }
    }
}
