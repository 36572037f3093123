/*
 * Stand-in for the WebView support library's boundary interface (androidx.webkit, not served by the
 * reachable registry): one WebView's provider, with only the members this app calls.
 */
package org.chromium.support_lib_boundary;

import java.lang.reflect.InvocationHandler;

public interface WebViewProviderBoundaryInterface {
    /**
     * Injects jsObjectName into pages whose origin matches one of the rules; the listener is an
     * InvocationHandler for WebMessageListenerBoundaryInterface.
     */
    void addWebMessageListener(String jsObjectName, String[] allowedOriginRules, InvocationHandler listener);
}
