package com.alviro.sdk;

/**
 * The MRAID forceOrientation values under their MRAID names.
 */
enum MraidForceOrientation {
    PORTRAIT("portrait"),
    LANDSCAPE("landscape"),
    NONE("none");

    private String name;

    /**
     * Returns null for an unknown name.
     */
    public static MraidForceOrientation valueForName(String name) {
        MraidForceOrientation result = null;
        for (MraidForceOrientation o : values()) {
            if (o.getName().equals(name)) {
                result = o;
            }
        }
        return result;
    }

    MraidForceOrientation(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
