/*
 * Gives one WebView's provider, as handed out by ProviderFactory, its boundary interface.
 */
package bridge;

import app.alerts.SignalAlerts;

import java.lang.reflect.InvocationHandler;

import org.chromium.support_lib_boundary.WebViewProviderBoundaryInterface;

public final class ProviderWrapper {
    public final WebViewProviderBoundaryInterface boundary;

    public ProviderWrapper(InvocationHandler provider) {
        this.boundary = (WebViewProviderBoundaryInterface) SignalAlerts.createProxy(WebViewProviderBoundaryInterface.class, provider);
    }
}
