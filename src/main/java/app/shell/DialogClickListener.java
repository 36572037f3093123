/*
 * Dialog button handler whose action code selects the effect. 0 reloads the app, 1 turns device
 * notifications off on the activity's executor, and 2 opens the alerts section of the community
 * page through the web app. Any other code turns notifications on, once the notification
 * permission is held.
 */
package app.shell;

import android.Manifest;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Build;
import android.webkit.WebView;

import com.dalnefen.signal.MainActivity;

public final class DialogClickListener implements DialogInterface.OnClickListener {
    public final int action;
    public final MainActivity activity;

    public DialogClickListener(MainActivity a, int action) {
        this.action = action;
        this.activity = a;
    }

    @Override public void onClick(DialogInterface dialog, int which) {
        MainActivity a = this.activity;
        switch (action) {
            case 0: {
                /* refresh-app */
                WebView webView = a.webView;
                if (webView != null) webView.reload();
                else { a.removeErrorPanel(); a.startUrl = a.appConfig.homeUrl(); a.showMainUi(); }
                break;
            }
            case 1:
                /* device-off */
                a.notificationBusy = true;
                a.executor.execute(new UiPostTask(a, 0));
                break;
            case 2: {
                /* alerts section of the community page */
                a.sendNativeAction("open-link", a.appConfig.homeUrl() + "community/?section=alerts");
                break;
            }
            default: {
                /* device-on */
                // Android 13 and later need the POST_NOTIFICATIONS runtime grant. When it is
                // missing, only the request with code REQ_NOTIFICATIONS is made here, and enabling
                // is not started.
                if (Build.VERSION.SDK_INT >= 33
                        && a.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
                    a.requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS}, MainActivity.REQ_NOTIFICATIONS);
                } else {
                    a.registerDeviceNotifications();
                }
                break;
            }
        }
    }
}
