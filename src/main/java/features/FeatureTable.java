/*
 * Marks FeatureRegistry as loaded: reading FeatureRegistry.TABLE registers every flag in
 * FeatureFlag.ALL.
 */
package features;

public final class FeatureTable {
}
