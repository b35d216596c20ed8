/* Stand-in for the host engine's API: a plain replacement with the members that the adapters call. */
package com.melnodor.sb.util.license;

/** The licence check. No licence can be had here, so it always refuses. */
public class LicenseHolder {
    public static boolean allowFeature(String feature) {
        return false;
    }
}
