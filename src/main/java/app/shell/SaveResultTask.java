/*
 * UI-thread completion step for a keystore export. Unless the activity is destroyed, it reports
 * success or the error text back to the page. It then always clears the save flag and the held
 * keyfile.
 */
package app.shell;

import bridge.BridgeTarget;
import com.dalnefen.signal.MainActivity;

public final class SaveResultTask implements Runnable {
    public final MainActivity activity;
    public final BridgeTarget keystore;
    public final String keyName, error;

    public SaveResultTask(MainActivity a, BridgeTarget k, String kn, String err) {
        this.activity = a; this.keystore = k; this.keyName = kn; this.error = err;
    }

    @Override public void run() {
        MainActivity a = activity;
        if (!a.destroyed) {
            java.lang.String e = error;
            boolean ok = e == null;
            a.postExportResult(keystore, keyName, ok, e);
            if (ok) a.toast("Encrypted keystore saved.");
        }
        a.saveInProgress = false;
        a.clearKeyfile();
        // Sends the background event now when the activity is no longer resumed as the save ends.
        if (!a.resumed && !a.destroyed && a.webView != null) a.dispatchBackgroundEvent();
    }
}
