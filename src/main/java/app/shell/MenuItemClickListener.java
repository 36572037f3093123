/*
 * Handles the overflow menu built by ToolbarClickListener, mapping each item id (its array index
 * there) to an action. In-app pages go through sendNativeAction navigation, and legal and admin
 * pages open as external links. Share sends a URL through the system chooser, Refresh and About
 * open dialogs, and item 11 shows notification settings.
 */
package app.shell;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.MenuItem;
import android.widget.PopupMenu;

import bridge.AppConfig;
import com.dalnefen.signal.MainActivity;

public final class MenuItemClickListener implements PopupMenu.OnMenuItemClickListener {
    public final MainActivity activity;

    public MenuItemClickListener(MainActivity a) { this.activity = a; }

    @Override public boolean onMenuItemClick(MenuItem it) {
        MainActivity a = activity;
        AppConfig config = a.appConfig;
        switch (it.getItemId()) {
                    case 0: a.sendNativeAction("navigate", "explore"); break;
                    case 1: a.sendNativeAction("navigate", "notifications"); break;
                    case 2: a.sendNativeAction("navigate", "bookmarks"); break;
                    case 3: {
                        // The current URL is shared only when it belongs to the app. With a
                        // foreign page or no WebView, the home URL is shared instead.
                        Intent i = new Intent(Intent.ACTION_SEND)
                                .setType("text/plain")
                                .putExtra(Intent.EXTRA_TEXT,
                                        a.webView != null && config.isAppUrl(a.webView.getUrl()) ? a.webView.getUrl() : config.homeUrl());
                        a.startActivity(Intent.createChooser(i, "Share Signal"));
                        break;
                    }
                    case 4:
                        // Refresh asks for confirmation first. The negative button has no listener
                        // and just closes the dialog; the positive one runs DialogClickListener
                        // action 0.
                        new AlertDialog.Builder(a)
                                .setTitle("Refresh Signal?")
                                .setMessage("Refreshing locks the wallet and clears unsent drafts. Saved payment requests remain in Payments.")
                                .setNegativeButton("Keep working", null)
                                .setPositiveButton("Refresh", new DialogClickListener(a, 0))
                                .show();
                        break;
                    case 5: a.openExternalLink("https://social-hub.example/chat/privacy.html"); break;
                    case 6: a.openExternalLink("https://social-hub.example/chat/terms.html"); break;
                    case 7: a.openExternalLink("https://social-hub.example/chat/admin/"); break;
                    case 8: a.sendNativeAction("navigate", "referrals"); break;
                    case 9: a.sendNativeAction("navigate", "trading"); break;
                    case 10: a.sendNativeAction("navigate", "community"); break;
                    case 11: a.showNotificationSettings(); break;
                    // Every id outside 0 to 11 falls through to the About dialog, which makes it
                    // item 12's handler.
                    default: new AlertDialog.Builder(a)
                            .setTitle("TKM Signal 1.2.0").setMessage("Ideas. Markets. People.\n\n"
                            + "Wallet keys are decrypted on your device. Encrypted exports use Android’s document picker. "
                            + "Public posts and TKM payments use the Signal service and TKM network.\n\n"
                            + "Support: support@helpdesk through TKM Mail.")
                            .setPositiveButton("Done", null).show(); break;
        }
        // Always returns true, so every click counts as handled, including ids without an explicit
        // case.
        return true;
    }
}
