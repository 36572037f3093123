/*
 * Dialog button listener that sends its stored payload to the activity as a native "share" action.
 */
package app.shell;

import android.content.DialogInterface;

import com.dalnefen.signal.MainActivity;

public final class ShareClickListener implements DialogInterface.OnClickListener {
    public final MainActivity activity;
    public final String payload;

    public ShareClickListener(MainActivity a, String payload) { this.activity = a; this.payload = payload; }

    @Override public void onClick(DialogInterface dialog, int which) {
        // The which index is ignored, so every button that uses this listener sends the same
        // share.
        activity.sendNativeAction("share", payload);
    }
}
