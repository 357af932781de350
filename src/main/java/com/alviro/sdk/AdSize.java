/*
 * Describes an ad format by the name sent to the server plus a width and a height. The six public
 * named sizes make up SIZES. INTERSTITIAL and NATIVE are package-only sizes with -1 for both
 * dimensions and are left out of SIZES, so name lookup never returns them. Custom sizes take the
 * name "WIDTHxHEIGHT", which findAdSizeByRequestName can parse back, and equality and hashing
 * follow the name alone.
 */
package com.alviro.sdk;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AdSize {

    public static final AdSize MMA = new AdSize("mma", 300, 50);
    public static final AdSize MEDIUM_RECTANGLE = new AdSize("medium_rectangle", 300, 250);
    public static final AdSize LEADERBOARD = new AdSize("leaderboard", 728, 90);
    public static final AdSize PORTRAIT = new AdSize("portrait", 766, 66);
    public static final AdSize LANDSCAPE = new AdSize("landscape", 1024, 66);
    public static final AdSize XX_LARGE = new AdSize("xx_large", 320, 50);
    
    /**
     * -1 marks a size with no fixed dimensions; the package constructor skips the positive checks
     * that the public one makes.
     */
    static final AdSize INTERSTITIAL = new AdSize("rich_media", -1, -1);
    static final AdSize NATIVE = new AdSize("native", -1, -1);

    public static final AdSize[] SIZES = new AdSize[] {
            MMA,
            MEDIUM_RECTANGLE,
            LEADERBOARD,
            PORTRAIT,
            LANDSCAPE,
            XX_LARGE
    };
    
    /**
     * Two to four digits on each side: "320x50" matches, while "5x5" and "12345x10" do not; the
     * whole string must match.
     */
    private static final Pattern REQUEST_NAME_PATTERN = Pattern.compile("\\A(\\d{2,4})x(\\d{2,4})\\z");

    private String requestName;
    private int width;
    private int height;

    AdSize(String requestName, int width, int height) {
        Utils.assertTrue(requestName != null, "size name must not be null");

        this.requestName = requestName;
        this.width = width;
        this.height = height;
    }

    public AdSize(int width, int height) {
        Utils.assertTrue(width > 0, "width must be > 0");
        Utils.assertTrue(height > 0, "height must be > 0");

        // For example, new AdSize(320, 50) gets the name "320x50", which differs from XX_LARGE's
        // "xx_large" even though the dimensions are the same.
        this.requestName = "" + width + "x" + height;
        this.width = width;
        this.height = height;
    }

    String getRequestName() {
        return requestName;
    }

    int getWidth() {
        return width;
    }

    int getHeight() {
        return height;
    }
    
    /**
     * Lists only the six entries of SIZES, in array order, so the names of INTERSTITIAL and NATIVE
     * are absent.
     */
    static String[] getPossibleRequestNames() {
        String[] names = new String[SIZES.length];
        for (int i = 0; i < names.length; i++) {
            names[i] = SIZES[i].requestName;
        }
        return names;
    }
    
    /**
     * Named sizes are checked first; otherwise a parsed name yields a new custom size, and
     * anything else returns null. A null name throws. "00x00" passes the pattern but fails the
     * width > 0 assertion.
     */
    static AdSize findAdSizeByRequestName(String name) {
        AdSize result = null;
        
        for (AdSize s : SIZES) {
            if (name.equals(s.requestName)) {
                result = s;
                break;
            }
        }

        if (result == null) {
            Matcher matcher = REQUEST_NAME_PATTERN.matcher(name);
            // -1 remains when the pattern fails, which leads to the null result below; a match
            // sets both values, because each group of 2 to 4 digits always parses.
            int width = -1;
            int height = -1;
            if (matcher.matches()) {
                width = Integer.parseInt(matcher.group(1));
                height = Integer.parseInt(matcher.group(2));
            }

            if (width != -1 && height != -1) {
                result = new AdSize(width, height);
            } else {
                result = null;
            }
        }
        
        return result;
    }

    @Override
    public String toString() {
        return requestName;
    }

    /**
     * Equality rests on requestName alone, so new AdSize(300, 50) is not equal to MMA, whose name
     * is "mma". hashCode follows the same name.
     */
    @Override
    public boolean equals(Object obj) {
        if (obj instanceof AdSize) {
            AdSize size = (AdSize) obj;

            return size.requestName.equals(requestName);
        }

        return false;
    }

    @Override
    public int hashCode() {
        return requestName.hashCode();
    }

}
