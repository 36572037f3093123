/*
 * Stand-in for Android System WebView's support-library glue and for the web page it shows: a
 * renderer that can't be had here. SignalAlerts.loadWebViewProviderFactory finds this class through
 * the class loader that host.PageWebViewShadow hands out. It reports the features in `features`, keeps
 * each WebView's message listeners, and lets a test or the start play the page: post() delivers a
 * message as a WebView does (only from an origin the listener admits) and keeps the page's replies.
 */
package org.chromium.support_lib_glue;

import android.net.Uri;
import android.webkit.WebView;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import org.chromium.support_lib_boundary.WebMessageListenerBoundaryInterface;

public final class SupportLibReflectionUtil {
    /** The features this WebView reports; emptied, it plays a WebView too old for the page bridge. */
    public static String[] features = {"WEB_MESSAGE_LISTENER"};
    private static final Map<WebView, Page> pages = new WeakHashMap<>();

    public static InvocationHandler createWebViewProviderFactory() {
        return (proxy, method, args) -> {
            switch (method.getName()) {
                case "getSupportedFeatures": return features.clone();
                case "createWebView": return provider(page((WebView) args[0]));
                default: throw new UnsupportedOperationException(method.getName());
            }
        };
    }

    private static InvocationHandler provider(Page page) {
        return (proxy, method, args) -> {
            if (!method.getName().equals("addWebMessageListener")) throw new UnsupportedOperationException(method.getName());
            page.listeners.put((String) args[0], new Object[]{args[1], args[2]});
            return null;
        };
    }

    /** The page shown in a WebView. */
    public static Page page(WebView view) { return pages.computeIfAbsent(view, Page::new); }

    public static final class Page {
        public final WebView view;
        /** Everything the app posted back to this page, oldest first. */
        public final List<String> replies = new ArrayList<>();
        private final Map<String, Object[]> listeners = new HashMap<>();

        Page(WebView view) { this.view = view; }

        /** The page at origin calls object.postMessage(text); false when no such listener admits that origin. */
        public boolean post(String object, String origin, String text) {
            Object[] listener = listeners.get(object);
            if (listener == null || !Arrays.asList((String[]) listener[0]).contains(origin)) return false;
            WebMessageListenerBoundaryInterface boundary = (WebMessageListenerBoundaryInterface) Proxy.newProxyInstance(
                    Page.class.getClassLoader(), new Class<?>[]{WebMessageListenerBoundaryInterface.class}, (InvocationHandler) listener[1]);
            boundary.onPostMessage(view, text, Uri.parse(origin), true, (proxy, method, args) -> {
                if (method.getName().equals("postMessage")) replies.add((String) args[0]);
                return null;
            });
            return true;
        }
    }
}
