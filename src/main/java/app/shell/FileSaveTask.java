/*
 * Writes an exported keystore's bytes to a document URI on a background thread, then hands the
 * outcome to SaveResultTask on the UI thread. The export's reply target and id are only carried
 * through for that result step.
 */
package app.shell;

import android.net.Uri;

import bridge.BridgeTarget;
import com.dalnefen.signal.MainActivity;

import java.io.OutputStream;

public final class FileSaveTask implements Runnable {
    public final MainActivity activity;
    public final Uri target;
    public final byte[] data;
    public final BridgeTarget exportTarget;
    public final String exportId;

    public FileSaveTask(MainActivity a, Uri target, byte[] data, BridgeTarget exportTarget, String exportId) {
        this.activity = a; this.target = target; this.data = data;
        this.exportTarget = exportTarget; this.exportId = exportId;
    }

    @Override public void run() {
        MainActivity a = activity;
        String err = "The file could not be saved. Choose another location and retry.";
        try {
            // Mode "wt" truncates the existing content so a shorter export leaves no stale
            // trailing bytes. A null stream is turned into a failure, so err keeps its default
            // text.
            try (OutputStream os = a.getContentResolver().openOutputStream(target, "wt")) {
                if (os == null) throw new IllegalStateException();
                os.write(data); os.flush();
            }
            err = null;
        } catch (Exception ignored) {}
        a.runOnUiThread(new SaveResultTask(a, exportTarget, exportId, err));
    }
}
