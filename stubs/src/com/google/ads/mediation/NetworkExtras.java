// Stand-in for the legacy AdMob mediation API, which no registry serves here: only the members
// the AlviRo adapter and its host call.
package com.google.ads.mediation;

/**
 * Marks an adapter's extras type.
 */
public interface NetworkExtras {
}
