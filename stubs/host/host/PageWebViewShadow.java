/*
 * Robolectric shadow of WebView, part of the WebView stand-in: its class loader holds the provider
 * glue (org.chromium.support_lib_glue), and it keeps every script the app evaluates, where
 * ShadowWebView keeps only the last. Registered in robolectric.properties.
 */
package host;

import android.webkit.ValueCallback;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

@Implements(WebView.class)
public class PageWebViewShadow extends ShadowWebView {
    public final List<String> scripts = new ArrayList<>();

    @Implementation
    protected static ClassLoader getWebViewClassLoader() { return PageWebViewShadow.class.getClassLoader(); }

    @Implementation
    @Override protected void evaluateJavascript(String script, ValueCallback<String> callback) {
        scripts.add(script);
        super.evaluateJavascript(script, callback);
    }
}
