// Stand-in for the legacy AdMob mediation API, which no registry serves here: only the members
// the AlviRo adapter and its host call.
package com.google.ads;

/**
 * The banner size the mediation asks an adapter for, in dp.
 */
public class AdSize {

    private final int width;
    private final int height;

    public AdSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }
}
