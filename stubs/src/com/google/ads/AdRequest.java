// Stand-in for the legacy AdMob mediation API, which no registry serves here: only the members
// the AlviRo adapter and its host call.
package com.google.ads;

/**
 * Holds the error codes a mediation adapter reports.
 */
public class AdRequest {

    /**
     * Why an adapter got no ad.
     */
    public enum ErrorCode {
        NO_FILL
    }
}
