/*
 * A feature that the framework or the WebView provider may support.
 */
package features;

public interface FeatureEntry {
    boolean isSupported();
}
