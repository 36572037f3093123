/*
 * One ProviderWrapper per WebView, dropped once that WebView is no longer referenced.
 */
package compat;

import java.util.WeakHashMap;

public final class ProviderCache {
    public static final WeakHashMap adapters = new WeakHashMap();
}
