/*
 * One ProviderWrapper per WebView, dropped once that WebView is no longer referenced.
 */
package compat;

import android.webkit.WebView;

import bridge.ProviderWrapper;

import java.util.WeakHashMap;

public final class ProviderCache {
    public static final WeakHashMap<WebView, ProviderWrapper> adapters = new WeakHashMap<>();
}
