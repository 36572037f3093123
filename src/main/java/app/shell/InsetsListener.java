/*
 * Pads the root view by the system bar and display cutout insets so content stays clear of them.
 * On API 30 and later it also hides the tab bar while the keyboard is visible.
 */
package app.shell;

import android.graphics.Insets;
import android.os.Build;
import android.view.View;
import android.view.WindowInsets;

import com.dalnefen.signal.MainActivity;

public final class InsetsListener implements View.OnApplyWindowInsetsListener {
    public final MainActivity activity;

    public InsetsListener(MainActivity a) { this.activity = a; }

    @Override public WindowInsets onApplyWindowInsets(View v, WindowInsets insets) {
        MainActivity a = activity;
        int l, t, r, b;
        if (Build.VERSION.SDK_INT >= 30) {
            Insets n = insets.getInsets(WindowInsets.Type.systemBars() | WindowInsets.Type.displayCutout());
            l = n.left; t = n.top; r = n.right; b = n.bottom;
            if (a.tabBar != null) a.tabBar.setVisibility(insets.isVisible(WindowInsets.Type.ime()) ? View.GONE : View.VISIBLE);
        } else {
            // Before API 30 the older system-window getters are used, and the tab bar is left
            // unchanged.
            l = insets.getSystemWindowInsetLeft(); t = insets.getSystemWindowInsetTop();
            r = insets.getSystemWindowInsetRight(); b = insets.getSystemWindowInsetBottom();
        }
        v.setPadding(l, t, r, b);
        // The insets are returned unconsumed, so child views still receive them.
        return insets;
    }
}
