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
    public final BridgeTarget exportTarget;
    public final String exportId, error;

    public SaveResultTask(MainActivity a, BridgeTarget exportTarget, String exportId, String error) {
        this.activity = a; this.exportTarget = exportTarget; this.exportId = exportId; this.error = error;
    }

    @Override public void run() {
        MainActivity a = activity;
        if (!a.destroyed) {
            boolean ok = error == null;
            a.postExportResult(exportTarget, exportId, ok, error);
            if (ok) a.toast("Encrypted keystore saved.");
        }
        a.saveInProgress = false;
        a.clearKeyfile();
        // Sends the background event now when the activity is no longer resumed as the save ends.
        if (!a.resumed && !a.destroyed && a.webView != null) a.dispatchBackgroundEvent();
    }
}
