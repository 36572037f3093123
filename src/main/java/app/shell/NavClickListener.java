/*
 * Click listener for a navigation button bound to a page name. Action 0 opens that page as an
 * external .html link; any other action asks the web app to navigate to it through a native
 * action.
 */
package app.shell;

import android.view.View;

import com.dalnefen.signal.MainActivity;

public final class NavClickListener implements View.OnClickListener {
    public final MainActivity activity;
    public final int action;
    public final String page;

    public NavClickListener(MainActivity a, String page, int action) {
        this.action = action;
        this.activity = a;
        this.page = page;
    }

    @Override public void onClick(View v) {
        switch (action) {
            case 0:
                activity.openExternalLink("https://social-hub.example/chat/" + page + ".html");
                break;
            default:
                activity.sendNativeAction("navigate", page);
                break;
        }
    }
}
