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

    public NavClickListener(MainActivity a, String p, int act) {
        this.action = act;
        this.activity = a;
        this.page = p;
    }

    @Override public void onClick(View v) {
        int act = this.action;
        String p = this.page;
        MainActivity a = this.activity;
        switch (act) {
            case 0:
                a.openExternalLink("https://social-hub.example/chat/" + p + ".html");
                break;
            default:
                a.sendNativeAction("navigate", p);
                break;
        }
    }
}
