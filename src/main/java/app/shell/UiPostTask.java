/*
 * Turns device notifications off in two steps. Action 0 unregisters on a background thread and
 * then posts action 1 to the UI thread. Action 1 clears the busy flag and, unless the activity is
 * destroyed, confirms with a toast.
 */
package app.shell;

import app.alerts.SignalAlerts;
import com.dalnefen.signal.MainActivity;

public final class UiPostTask implements Runnable {
    public final int action;
    public final MainActivity activity;

    public UiPostTask(MainActivity a, int action) {
        this.action = action;
        this.activity = a;
    }

    @Override public void run() {
        MainActivity a = this.activity;
        switch (action) {
            case 0:
                /* device-off-bg */
                SignalAlerts.unregisterDevice(a);
                a.runOnUiThread(new UiPostTask(a, 1));
                break;
            default:
                /* device-off-ui */
                a.notificationBusy = false;
                if (!a.destroyed) a.toast("Device notifications are off.");
                break;
        }
    }
}
