/*
 * Turns VAST XML into the VAST object tree by recursive descent over a pull parser: readVast walks
 * the root's children, and each read method handles one element type and calls the next one down
 * for the children it keeps. Every read method and skip is entered with the parser on its
 * element's start tag and returns with it on that element's end tag, which lets the caller's
 * nextChild loop continue with the following sibling. Attributes are therefore read before any
 * nextChild or readText call, while the parser still sits on the start tag.
 */
package com.alviro.sdk;

import android.util.Log;
import android.util.Xml;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Reads a VAST document into a VAST object. Each call uses its own parser, so calls may run on
 * several threads at once. Element text includes CDATA and is trimmed; unknown elements are
 * skipped.
 */
class VASTXMLParser {

    /** Linear@skipoffset as HH:MM:SS or HH:MM:SS.mmm; short fields keep the result in an int. */
    private static final Pattern SKIPOFFSET_PATTERN = Pattern.compile("\\A(\\d{1,2}):(\\d{1,2}):(\\d{1,2}(\\.\\d{1,3})?)\\z");

    /**
     * The two entry points differ only in the input source and share readVast.
     */
    public static VAST createVastFromXml(final String xml) throws XmlPullParserException, IOException {
        final XmlPullParser parser = Xml.newPullParser();
        parser.setInput(new StringReader(xml));
        return readVast(parser);
    }

    public static VAST createVastFromXmlStream(final InputStream inStream) throws XmlPullParserException, IOException {
        final XmlPullParser parser = Xml.newPullParser();
        // A null encoding lets the parser take it from the XML declaration.
        parser.setInput(inStream, null);
        return readVast(parser);
    }

    /** The root element must be VAST; anything else throws. */
    private static VAST readVast(final XmlPullParser parser) throws XmlPullParserException, IOException {
        // Moves past the document start and any whitespace before the root element; on a document
        // with no element it stops at END_DOCUMENT and the require below throws.
        while (parser.getEventType() != XmlPullParser.START_TAG && parser.getEventType() != XmlPullParser.END_DOCUMENT) {
            parser.next();
        }
        parser.require(XmlPullParser.START_TAG, null, "VAST");

        final VAST vast = new VAST();
        // nextChild returns false on the VAST end tag, which ends the parse; anything after the
        // root is not read.
        while (nextChild(parser)) {
            final String name = parser.getName();
            // Each Ad is appended in document order; for repeated Error elements the last one
            // wins.
            if (name.equals("Ad")) {
                vast.ads.add(readAd(parser));
            } else if (name.equals("Error")) {
                vast.error = readText(parser);
            } else {
                skip(parser);
            }
        }
        return vast;
    }

    private static VAST.Ad readAd(final XmlPullParser parser) throws XmlPullParserException, IOException {
        final VAST.Ad ad = new VAST.Ad();
        while (nextChild(parser)) {
            // A second InLine in the same Ad replaces the first.
            if (parser.getName().equals("InLine")) {
                ad.inLine = readInLine(parser);
            } else {
                // A Wrapper leaves inLine null.
                skip(parser);
            }
        }
        return ad;
    }

    private static VAST.Ad.InLine readInLine(final XmlPullParser parser) throws XmlPullParserException, IOException {
        final VAST.Ad.InLine inLine = new VAST.Ad.InLine();
        while (nextChild(parser)) {
            final String name = parser.getName();
            if (name.equals("Impression")) {
                final VAST.Ad.InLine.Impression impression = new VAST.Ad.InLine.Impression();
                impression.url = readText(parser);
                inLine.impressions.add(impression);
            } else if (name.equals("Error")) {
                inLine.error = readText(parser);
            } else if (name.equals("Creatives")) {
                // The Creatives children are walked here rather than in a method of their own; the
                // inner loop ends on the Creatives end tag, so the outer loop resumes with the
                // next InLine child.
                while (nextChild(parser)) {
                    if (parser.getName().equals("Creative")) {
                        inLine.creatives.add(readCreative(parser));
                    } else {
                        skip(parser);
                    }
                }
            } else {
                skip(parser);
            }
        }
        return inLine;
    }

    private static VAST.Ad.InLine.Creative readCreative(final XmlPullParser parser) throws XmlPullParserException, IOException {
        final VAST.Ad.InLine.Creative creative = new VAST.Ad.InLine.Creative();
        while (nextChild(parser)) {
            if (parser.getName().equals("Linear")) {
                creative.linear = readLinear(parser);
            } else {
                // NonLinearAds and CompanionAds leave linear null.
                skip(parser);
            }
        }
        return creative;
    }

    private static VAST.Ad.InLine.Creative.Linear readLinear(final XmlPullParser parser) throws XmlPullParserException, IOException {
        final VAST.Ad.InLine.Creative.Linear linear = new VAST.Ad.InLine.Creative.Linear();
        // Read before nextChild moves off the Linear start tag, where the attribute is no longer
        // available.
        linear.skipoffset = parseSkipoffset(parser.getAttributeValue(null, "skipoffset"));
        while (nextChild(parser)) {
            final String name = parser.getName();
            if (name.equals("TrackingEvents")) {
                while (nextChild(parser)) {
                    if (parser.getName().equals("Tracking")) {
                        final VAST.Ad.InLine.Creative.Tracking tracking = new VAST.Ad.InLine.Creative.Tracking();
                        // The event attribute must be read before readText leaves the start tag;
                        // unknown event names are stored as text and not checked here.
                        tracking.event = parser.getAttributeValue(null, "event");
                        tracking.url = readText(parser);
                        linear.trackingEvents.add(tracking);
                    } else {
                        skip(parser);
                    }
                }
            } else if (name.equals("VideoClicks")) {
                linear.videoClicks = readVideoClicks(parser);
            } else if (name.equals("MediaFiles")) {
                while (nextChild(parser)) {
                    if (parser.getName().equals("MediaFile")) {
                        final VAST.Ad.InLine.Creative.Linear.MediaFile mediaFile = new VAST.Ad.InLine.Creative.Linear.MediaFile();
                        mediaFile.type = parser.getAttributeValue(null, "type");
                        // A MediaFile without width or height, or with a value like "640px", gets
                        // 0.
                        mediaFile.width = parseInt(parser.getAttributeValue(null, "width"));
                        mediaFile.height = parseInt(parser.getAttributeValue(null, "height"));
                        mediaFile.url = readText(parser);
                        linear.mediaFiles.add(mediaFile);
                    } else {
                        skip(parser);
                    }
                }
            } else {
                skip(parser);
            }
        }
        return linear;
    }

    private static VAST.Ad.InLine.Creative.Linear.VideoClicks readVideoClicks(final XmlPullParser parser) throws XmlPullParserException, IOException {
        final VAST.Ad.InLine.Creative.Linear.VideoClicks videoClicks = new VAST.Ad.InLine.Creative.Linear.VideoClicks();
        while (nextChild(parser)) {
            final String name = parser.getName();
            if (name.equals("ClickThrough")) {
                videoClicks.clickThrough = readText(parser);
            } else if (name.equals("ClickTracking")) {
                // ClickTracking entries accumulate, while a repeated ClickThrough keeps only the
                // last.
                videoClicks.clickTracking.add(readText(parser));
            } else {
                skip(parser);
            }
        }
        return videoClicks;
    }

    /**
     * Moves to the next child start tag of the current element and returns true, or to the
     * element's end tag and returns false. Text between children is passed over.
     */
    private static boolean nextChild(final XmlPullParser parser) throws XmlPullParserException, IOException {
        int eventType = parser.next();
        while (eventType != XmlPullParser.START_TAG && eventType != XmlPullParser.END_TAG) {
            if (eventType == XmlPullParser.END_DOCUMENT) {
                // Reaching the end inside an open element means truncated or unbalanced XML;
                // without this throw, next would keep returning END_DOCUMENT and the loop would
                // never end.
                throw new XmlPullParserException("Unexpected end of document.", parser, null);
            }
            eventType = parser.next();
        }
        return eventType == XmlPullParser.START_TAG;
    }

    /** Returns the element's text, CDATA included, trimmed; the parser is left on its end tag. */
    private static String readText(final XmlPullParser parser) throws XmlPullParserException, IOException {
        // nextText throws if the element holds a child element, so a Tracking or MediaFile with
        // nested markup fails the whole parse.
        return parser.nextText().trim();
    }

    /** Passes over the current element and all its children. */
    private static void skip(final XmlPullParser parser) throws XmlPullParserException, IOException {
        // Each child found is skipped recursively, so nesting of any depth is consumed; when
        // nextChild returns false the parser is on this element's own end tag.
        while (nextChild(parser)) {
            skip(parser);
        }
    }

    /** A missing or malformed value gives 0. */
    private static int parseSkipoffset(final String value) {
        if (value == null) {
            return 0;
        }
        final Matcher matcher = SKIPOFFSET_PATTERN.matcher(value.trim());
        if (!matcher.matches()) {
            if (Logger.isLoggable(Log.WARN)) {
                Logger.w(VASTXMLParser.class, "Unsupported skipoffset: " + value);
            }
            return 0;
        }
        // Hours and minutes are whole numbers and the seconds field may carry a fraction:
        // "01:02:03.250" gives 3600000 + 120000 + 3250 = 3723250 ms, and "00:00:05.5" gives 5500.
        // A percentage such as "10%" does not match the pattern and gives 0.
        return Integer.parseInt(matcher.group(1)) * 3600000
                + Integer.parseInt(matcher.group(2)) * 60000
                + (int) Math.round(Double.parseDouble(matcher.group(3)) * 1000.0);
    }

    /** A missing or malformed value gives 0. */
    private static int parseInt(final String value) {
        if (value == null) {
            return 0;
        }
        try {
            // Surrounding spaces are trimmed first, so " 480 " gives 480; a decimal such as
            // "480.5" is rejected by Integer.parseInt and gives 0.
            return Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
