/*
 * Receives the page script's answer to a back request. Unless the result is exactly the string
 * true, the WebView steps back in its history, or the task moves to the background when there is
 * no history left.
 */
package app.shell;

import android.webkit.ValueCallback;

import com.dalnefen.signal.MainActivity;

public final class JsBackResultCallback implements ValueCallback<String> {
    public final MainActivity activity;

    public JsBackResultCallback(MainActivity a) { this.activity = a; }

    @Override public void onReceiveValue(String result) {
        if (!"true".equals(result)) {
            MainActivity a = activity;
            if (a.webView != null && a.webView.canGoBack()) a.webView.goBack(); else a.moveTaskToBack(true);
        }
    }
}
