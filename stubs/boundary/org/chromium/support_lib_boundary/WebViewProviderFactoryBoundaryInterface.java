/*
 * Stand-in for the WebView support library's boundary interface (androidx.webkit, not served by the
 * reachable registry): the provider-wide factory, with only the members this app calls.
 */
package org.chromium.support_lib_boundary;

import android.webkit.WebView;

import java.lang.reflect.InvocationHandler;

public interface WebViewProviderFactoryBoundaryInterface {
    /** The per-WebView provider, to be wrapped as a WebViewProviderBoundaryInterface. */
    InvocationHandler createWebView(WebView webView);

    /** Names of the features that this WebView provider supports. */
    String[] getSupportedFeatures();
}
