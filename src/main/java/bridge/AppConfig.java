/*
 * The app origin and the URL rules built on it. An instance built with a BridgeMessageListener is
 * also the page bridge's web-message listener: the WebView calls onPostMessage, through
 * ReflectiveProxyHandler, for every message the page posts to "SignalNative".
 */
package bridge;

import android.net.Uri;
import android.webkit.WebView;

import shell.BridgeMessageListener;

import java.lang.reflect.InvocationHandler;

import org.chromium.support_lib_boundary.WebMessageListenerBoundaryInterface;

public final class AppConfig implements WebMessageListenerBoundaryInterface {
    /** Scheme and host without a trailing slash, such as "https://kestrel.example". */
    public String origin;
    public final BridgeMessageListener listener;

    public AppConfig() { this(null); }

    public AppConfig(BridgeMessageListener listener) { this.listener = listener; }

    /** True only for the origin itself and paths below it; a look-alike host such as origin + ".evil" fails. */
    public boolean isAppUrl(String url) { return url != null && (url.equals(origin) || url.startsWith(origin + "/")); }

    public String homeUrl() { return origin + "/chat/"; }

    /** Only https links leave the app. */
    public static boolean isSupportedLink(String url) { return url != null && url.startsWith("https://"); }

    public static boolean canOpenExternally(String url) { return isSupportedLink(url); }

    @Override public void onPostMessage(WebView view, String message, Uri sourceOrigin, boolean isMainFrame, InvocationHandler replyProxy) {
        listener.onMessage(message, new BridgeTarget(replyProxy));
    }
}
