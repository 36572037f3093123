/*
 * Dialog button listener that sends its stored payload to the activity as a native "share" action.
 */
package app.shell;

import android.content.DialogInterface;

import com.dalnefen.signal.MainActivity;

public final class ShareClickListener implements DialogInterface.OnClickListener {
    public final MainActivity activity;
    public final String payload;

    public ShareClickListener(MainActivity a, String p) { this.activity = a; this.payload = p; }

    @Override public void onClick(DialogInterface dialog, int which) {
        MainActivity a = this.activity;
        java.lang.String target = payload;
        // The which index is ignored, so every button that uses this listener sends the same
        // share.
        a.sendNativeAction("share", target);
    }
}
