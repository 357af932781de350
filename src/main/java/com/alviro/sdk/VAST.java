package com.alviro.sdk;

import java.util.ArrayList;
import java.util.List;

/**
 * The parts of a VAST document that the player uses, as read by VASTXMLParser. Lists are never
 * null; they are empty when the document has no such elements.
 */
class VAST {
    /** The ads in document order. */
    public List<Ad> ads = new ArrayList<Ad>();

    /** The text of VAST/Error, or null. */
    public String error;

    /** One VAST/Ad. */
    public static class Ad {
        /** Null when the ad is a Wrapper. */
        public InLine inLine;

        /** One Ad/InLine. */
        public static class InLine {
            public List<Creative> creatives = new ArrayList<Creative>();

            public List<Impression> impressions = new ArrayList<Impression>();

            /** The text of InLine/Error, or null. */
            public String error;

            /** One InLine/Impression. */
            public static class Impression {
                public String url;
            }

            /** One Creatives/Creative. */
            public static class Creative {
                /** Null for non-linear and companion creatives. */
                public Linear linear;

                /** One TrackingEvents/Tracking: its event attribute and its url. */
                public static class Tracking {
                    public String event;

                    public String url;

                    /** The tracking events the player reports, under their VAST names. */
                    public static enum Event {
                        START("start"),
                        FIRST_QUARTILE("firstQuartile"),
                        MIDPOINT("midpoint"),
                        THIRD_QUARTILE("thirdQuartile"),
                        COMPLETE("complete"),
                        PAUSE("pause"),
                        RESUME("resume"),
                        MUTE("mute"),
                        UNMUTE("unmute"),
                        REWIND("rewind"),
                        SKIP("skip"),
                        FULLSCREEN("fullscreen"),
                        EXIT_FULLSCREEN("exitFullscreen"),
                        EXPAND("expand"),
                        COLLAPSE("collapse");

                        private String name;

                        Event(String name) {
                            this.name = name;
                        }

                        /** Returns the event with the exact VAST name, or null when unknown. */
                        public static Event fromName(String name) {
                            for (Event e : Event.values()) {
                                if (e.name.equals(name)) {
                                    return e;
                                }
                            }
                            return null;
                        }

                        public String getName() {
                            return name;
                        }
                    }
                }

                /** One Creative/Linear. */
                public static class Linear {
                    public List<MediaFile> mediaFiles = new ArrayList<MediaFile>();

                    public List<Creative.Tracking> trackingEvents = new ArrayList<Creative.Tracking>();

                    /** The skipoffset attribute in milliseconds, 0 when absent. */
                    public int skipoffset;

                    /** Null when the Linear has no VideoClicks. */
                    public VideoClicks videoClicks;

                    /** One Linear/VideoClicks. */
                    public static class VideoClicks {
                        public String clickThrough;

                        public List<String> clickTracking = new ArrayList<String>();
                    }

                    /** One MediaFiles/MediaFile. */
                    public static class MediaFile {
                        /** The trimmed text of the element. */
                        public String url;

                        public String type;

                        public int width;

                        public int height;
                    }
                }
            }
        }
    }
}
