package com.alviro.adapter;

import com.google.ads.mediation.NetworkExtras;

/**
 * Extras for AlviRo; AlviRo takes none.
 */
public final class AlviRoExtras implements NetworkExtras {
}
