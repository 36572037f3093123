/*
 * Stand-in for the WebView support library's boundary interface (androidx.webkit, not served by the
 * reachable registry): posts a reply back to the page that sent a message.
 */
package org.chromium.support_lib_boundary;

public interface JsReplyProxyBoundaryInterface {
    void postMessage(String message);
}
