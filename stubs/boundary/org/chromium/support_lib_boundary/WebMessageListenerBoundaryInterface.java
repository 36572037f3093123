/*
 * Stand-in for the WebView support library's boundary interface (androidx.webkit, not served by the
 * reachable registry): what the WebView calls when a page posts through an injected object.
 */
package org.chromium.support_lib_boundary;

import android.net.Uri;
import android.webkit.WebView;

import java.lang.reflect.InvocationHandler;

public interface WebMessageListenerBoundaryInterface {
    /** replyProxy is an InvocationHandler for JsReplyProxyBoundaryInterface. */
    void onPostMessage(WebView view, String message, Uri sourceOrigin, boolean isMainFrame, InvocationHandler replyProxy);
}
