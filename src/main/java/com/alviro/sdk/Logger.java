/*
 * Wraps android.util.Log so every entry goes out under the fixed TAG, with the simple class name
 * of a context object put in front of the message text. The two-argument v and d methods compare
 * the raw message length with ENTRY_MAX_LENGTH. When the message is longer, they log the context
 * name as one entry and then space-aligned pieces of the message as further entries. Every other
 * method logs one formatted entry. Return values are those of the Log calls, added together when a
 * message is split.
 */
package com.alviro.sdk;

import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

/**
 * Every entry is written under the single "AlviRo" tag. The caller's class name goes into the
 * message text instead.
 */
class Logger {

    /**
     * Only TAG is checked, because no entry is ever logged under the context name.
     */
    public static boolean isLoggable(int level) {
        return android.util.Log.isLoggable(TAG, level);
    }

    public static int v(Object context, String msg) {
        int total = 0;
        // The test uses msg alone, so a 1000-character message plus its "Name: " prefix still goes
        // out as one entry longer than 1000 characters; a null msg throws NullPointerException
        // here.
        if (msg.length() <= ENTRY_MAX_LENGTH) {
            total = android.util.Log.v(TAG, formatMessage(context, msg));
        } else {
            // For a 2500-character message of words the list holds the bare context name followed
            // by at least three pieces, and the byte counts returned for each entry are summed
            // into total.
            List<String> entries = formatLongMessage(context, msg);
            for (String entry : entries) {
                total += android.util.Log.v(TAG, entry);
            }
        }
        return total;
    }

    /**
     * Overloads taking a Throwable never split, whatever the length of the message.
     */
    public static int v(Object context, String msg, Throwable tr) {
        return android.util.Log.v(TAG, formatMessage(context, msg), tr);
    }

    public static int d(Object context, String msg) {
        int total = 0;
        if (msg.length() <= ENTRY_MAX_LENGTH) {
            total = android.util.Log.d(TAG, formatMessage(context, msg));
        } else {
            List<String> entries = formatLongMessage(context, msg);
            for (String entry : entries) {
                total += android.util.Log.d(TAG, entry);
            }
        }
        return total;
    }

    public static int d(Object context, String msg, Throwable tr) {
        return android.util.Log.d(TAG, formatMessage(context, msg), tr);
    }

    /**
     * Unlike v and d, the info, warn, error and wtf levels always send the whole message as a
     * single entry.
     */
    public static int i(Object context, String msg) {
        return android.util.Log.i(TAG, formatMessage(context, msg));
    }

    public static int i(Object context, String msg, Throwable tr) {
        return android.util.Log.i(TAG, formatMessage(context, msg), tr);
    }

    public static int w(Object context, String msg) {
        return android.util.Log.w(TAG, formatMessage(context, msg));
    }

    public static int w(Object context, String msg, Throwable tr) {
        return android.util.Log.w(TAG, formatMessage(context, msg), tr);
    }

    public static int e(Object context, String msg) {
        return android.util.Log.e(TAG, formatMessage(context, msg));
    }

    public static int e(Object context, String msg, Throwable tr) {
        return android.util.Log.e(TAG, formatMessage(context, msg), tr);
    }

    public static int wtf(Object context, String msg) {
        return android.util.Log.wtf(TAG, formatMessage(context, msg));
    }

    public static int wtf(Object context, String msg, Throwable tr) {
        return android.util.Log.wtf(TAG, formatMessage(context, msg), tr);
    }

    public static int println(int priority, Object context, String msg) {
        return android.util.Log.println(priority, TAG, formatMessage(context, msg));
    }

    /**
     * Adds current context name to a message.
     *
     * @param context a context used to produce a tag.
     * @param msg     a message to add a context to.
     * @return "<context>: <msg>"
     */
    private static String formatMessage(Object context, String msg) {
        // A Class argument is named after itself, any other object after its runtime class, and
        // null becomes "Unknown", so passing Foo.class or an instance of Foo both give "Foo: msg".
        String tag;
        if (context != null) {
            if (context instanceof Class<?>) {
                tag = ((Class<?>) context).getSimpleName();
            } else {
                tag = context.getClass().getSimpleName();
            }
        } else {
            tag = "Unknown";
        }

        return tag + ": " + msg;
    }

    /**
     * The first element is the bare context name without the ": " separator, so it is logged as
     * its own entry ahead of the message pieces.
     */
    private static List<String> formatLongMessage(Object context, String msg) {
        String tag = formatContextName(context);

        List<String> result = new ArrayList<String>();
        result.add(0, tag);

        result = splitString(result, msg, ENTRY_MAX_LENGTH);

        return result;
    }

    private static String formatContextName(Object context) {
        String tag;
        if (context != null) {
            if (context instanceof Class<?>) {
                tag = ((Class<?>) context).getSimpleName();
            } else {
                tag = context.getClass().getSimpleName();
            }
        } else {
            tag = "Unknown";
        }
        return tag;
    }

    private static List<String> splitString(final List<String> output, final String input, final int maxLineLength) {
        // Returning the delimiters makes each space its own token, so token lengths add up to
        // offsets in input and the pieces, joined, give back input exactly.
        StringTokenizer tok = new StringTokenizer(input, " ", true);
        int subsLen = 0;
        int last = 0;

        while (tok.hasMoreTokens()) {
            String word = tok.nextToken();

            int wordSize = word.length();
            // With maxLineLength 10 and input "aaaa bbbb cc", subsLen reaches 9 after "aaaa bbbb"
            // and 10 with the following space; "cc" would make 12, so "aaaa bbbb " is emitted and
            // "cc" starts the next piece.
            if ((subsLen + wordSize) > maxLineLength) {
                output.add(input.substring(last, last + subsLen));
                last += subsLen;
                subsLen = 0;
            }

            subsLen += word.length();
        }

        if (subsLen != 0) {
            output.add(input.substring(last, last + subsLen));
        }

        return output;
    }

    private static final String TAG = "AlviRo";
    private static final int ENTRY_MAX_LENGTH = 1000;
}
