/*
 * The page that sent a bridge message, reachable through its reply proxy.
 */
package bridge;

import app.alerts.SignalAlerts;

import java.lang.reflect.InvocationHandler;

import org.chromium.support_lib_boundary.JsReplyProxyBoundaryInterface;

public final class BridgeTarget {
    public final JsReplyProxyBoundaryInterface proxy;

    public BridgeTarget(InvocationHandler replyProxy) {
        this.proxy = (JsReplyProxyBoundaryInterface) SignalAlerts.createProxy(JsReplyProxyBoundaryInterface.class, replyProxy);
    }
}
