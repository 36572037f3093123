/*
 * A named feature, registered in ALL when it is made. The WebView supports it when its provider
 * lists the name among its supported features.
 */
package features;

import bridge.ProviderFactory;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public final class FeatureFlag {
    public static final Set<FeatureFlag> ALL = new HashSet<>();
    public final String name;
    public final boolean framework;

    public FeatureFlag(String name, boolean framework) {
        this.name = name; this.framework = framework;
        ALL.add(this);
    }

    public boolean isSupportedByFramework() { return framework; }

    public boolean isSupportedByWebView() { return Arrays.asList(ProviderFactory.factory.getSupportedFeatures()).contains(name); }

    public boolean isSupported() { return isSupportedByFramework() || isSupportedByWebView(); }
}
