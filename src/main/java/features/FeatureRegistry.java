/*
 * The features the app asks about. The page bridge needs the WebView's message listener; the
 * per-WebView provider cache is the app's own and always available.
 */
package features;

public final class FeatureRegistry {
    public static final FeatureFlag messageListener = new FeatureFlag("WEB_MESSAGE_LISTENER", false);
    public static final FeatureFlag cachedAdapter = new FeatureFlag("PROVIDER_CACHE", true);
    public static final FeatureTable TABLE = new FeatureTable();
}
