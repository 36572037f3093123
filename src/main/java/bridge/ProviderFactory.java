/*
 * The WebView provider's support-library factory. A provider without that glue gets a factory that
 * supports no feature, so the app shows its own update notice instead of failing.
 */
package bridge;

import app.alerts.SignalAlerts;

import java.lang.reflect.InvocationHandler;

import org.chromium.support_lib_boundary.WebViewProviderFactoryBoundaryInterface;

public final class ProviderFactory {
    public static final WebViewProviderFactoryBoundaryInterface factory = load();

    private static WebViewProviderFactoryBoundaryInterface load() {
        InvocationHandler handler;
        try {
            handler = SignalAlerts.loadWebViewProviderFactory();
        } catch (Exception | LinkageError e) {
            handler = (proxy, method, args) -> method.getName().equals("getSupportedFeatures") ? new String[0] : null;
        }
        return (WebViewProviderFactoryBoundaryInterface) SignalAlerts.createProxy(WebViewProviderFactoryBoundaryInterface.class, handler);
    }
}
