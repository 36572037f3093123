/*
 * Shared click listener for toolbar and intro buttons, where the action code picks the effect. 0
 * marks the intro as seen and builds the main UI, 1 asks the page for the wallet, 2 opens the
 * overflow menu, 3 retries loading, and any other code opens a fixed external link.
 */
package app.shell;

import android.content.Context;
import android.view.View;
import android.widget.PopupMenu;

import com.dalnefen.signal.MainActivity;

public final class ToolbarClickListener implements View.OnClickListener {
    public final MainActivity activity;
    public final int action;

    public ToolbarClickListener(MainActivity a, int action) {
        this.action = action;
        this.activity = a;
    }

    @Override public void onClick(View v) {
        MainActivity a = this.activity;
        switch (action) {
            // Retry rebuilds the whole UI when the WebView is gone, as it is after its render
            // process dies. Otherwise it clears the error panel and reloads the home URL.
            case 3:
                /* retry */
                if (a.webView == null) a.showMainUi();
                else { a.removeErrorPanel(); a.webView.loadUrl(a.appConfig.homeUrl()); }
                break;
            case 1:
                /* wallet */
                a.sendNativeAction("wallet", null);
                break;
            case 2:
                /* overflow */
                PopupMenu pm = new PopupMenu(a, v);
                String[] items = {"Discover people", "Notifications", "Saved signals", "Share this page", "Refresh",
                        "Privacy Policy", "Terms of Use", "Administration", "Invite & earn", "Trading bots", "Community hub", "Device notifications", "About Signal"};
                // Each item's id equals its array index, and MenuItemClickListener switches on
                // that id, so reordering this array changes what each entry does.
                for (int i = 0; i < items.length; i++) pm.getMenu().add(0, i, i, items[i]);
                pm.setOnMenuItemClickListener(new MenuItemClickListener(a));
                pm.show();
                break;
            case 0:
                /* intro */
                a.getPreferences(Context.MODE_PRIVATE).edit().putBoolean("introduced", true).apply();
                a.showMainUi();
                break;
            default:
                a.openExternalLink("https://social-hub.example/chat/");
                break;
        }
    }
}
