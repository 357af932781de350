// Stand-in for the legacy AdMob mediation API, which no registry serves here: only the members
// the AlviRo adapter and its host call.
package com.google.ads.mediation;

/**
 * The mediation's request that goes with each ad request; the adapter reads nothing from it.
 */
public class MediationAdRequest {
}
