/*
 * Reports a feature switch that is hard-wired off for every caller.
 */
package app.feature;

abstract class DisabledFeature {
    public static boolean isEnabled() {
        return false;
    }
}
