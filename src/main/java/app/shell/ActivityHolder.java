/*
 * Holder for a single MainActivity reference.
 */
package app.shell;

import com.dalnefen.signal.MainActivity;

public final class ActivityHolder {
    public final MainActivity activity;

    public ActivityHolder(MainActivity activity) { this.activity = activity; }
}
