/*
 * Holds one playlist entry for the video player, either the main video or an ad with its size,
 * skip rules and tracking URLs, and lets it cross a Parcel. writeToParcel and
 * CREATOR.createFromParcel must handle the fields in exactly the same order, because a Parcel is
 * read back sequentially with no field names. The tracking-event map is stored in a Bundle keyed
 * by each event's name, and on reading, names that Event.fromName cannot resolve are dropped.
 * Apart from construction and unparcelling there are no setters, so an item's fields are fixed
 * once built.
 */
package com.alviro.sdk;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import com.alviro.sdk.VAST.Ad.InLine.Creative.Tracking.Event;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** A class that specifies a playlist item for video player. */
class VideoPlayerPlaylistItem implements Parcelable {
    /**
     * Stores every argument as given, without copying. trackingEventsUrls must be non-null because
     * writeToParcel iterates its entries; VideoAdView passes an empty map for the main video even
     * though it leaves the other URL fields null.
     */
    public VideoPlayerPlaylistItem(
            final String videoPath,
            final int width,
            final int height,
            final boolean lockFastForward,
            final int skipOffset,
            final boolean skipOnError,
            final List<String> impressionUrls,
            final String clickUrl,
            final List<String> clickTrackingUrls,
            final Map<Event, List<String>> trackingEventsUrls,
            final String errorUrl,
            final boolean ad) {
        this.videoPath = videoPath;
        this.width = width;
        this.height = height;
        this.lockFastForward = lockFastForward;
        this.skipOffset = skipOffset;
        this.skipOnError = skipOnError;
        this.impressionUrls = impressionUrls;
        this.clickUrl = clickUrl;
        this.clickTrackingUrls = clickTrackingUrls;
        this.trackingEventsUrls = trackingEventsUrls;
        this.errorUrl = errorUrl;
        this.ad = ad;
    }

    @Override
    public int describeContents() {
        // 0 means the parcelled data holds no file descriptors or other special objects.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // Each write here has a matching read at the same position in createFromParcel; adding,
        // removing or reordering a field means changing both methods together.
        out.writeString(videoPath);
        out.writeInt(width);
        out.writeInt(height);
        // A boolean is written as a single byte, 1 or 0, and read back with != 0.
        out.writeByte((byte)(lockFastForward ? 1 : 0));
        out.writeInt(skipOffset);
        out.writeByte((byte)(skipOnError ? 1 : 0));
        out.writeStringList(impressionUrls);
        out.writeString(clickUrl);
        out.writeStringList(clickTrackingUrls);

        // The map becomes a Bundle of string arrays keyed by event name. For example, an event
        // mapped to two URLs is written as that event's name with a two-element array.
        Bundle trackingEventsUrlsBundle = new Bundle();
        for (Map.Entry<Event, List<String>> e : trackingEventsUrls.entrySet()) {
            trackingEventsUrlsBundle.putStringArray(
                    e.getKey().getName(), e.getValue().toArray(new String[e.getValue().size()]));
        }
        out.writeBundle(trackingEventsUrlsBundle);
        out.writeString(errorUrl);
        out.writeByte((byte)(ad ? 1 : 0));
    }

    private String videoPath;
    private int width;
    private int height;
    private boolean lockFastForward;
    private int skipOffset;
    private boolean skipOnError;
    private List<String> impressionUrls;
    private String clickUrl;
    private List<String> clickTrackingUrls;
    private Map<Event, List<String>> trackingEventsUrls;
    private String errorUrl;
    /**
     * True for ad items, which VideoAdView can use to strip ads before a replay; the main video is
     * built with false.
     */
    private boolean ad;

    /**
     * Android looks up this static field, named CREATOR, to rebuild items from a Parcel.
     */
    public static final Parcelable.Creator<VideoPlayerPlaylistItem> CREATOR =
            new Parcelable.Creator<VideoPlayerPlaylistItem>() {
                @Override
                public VideoPlayerPlaylistItem createFromParcel(Parcel in) {
                    String videoPath = in.readString();
                    int width = in.readInt();
                    int height = in.readInt();
                    boolean lockFastForward = in.readByte() != 0;
                    int skipOffset = in.readInt();
                    boolean skipOnError = in.readByte() != 0;
                    // readStringList fills a list the caller supplies, so an empty ArrayList is
                    // created first.
                    List<String> impressionUrls = new ArrayList<String>();
                    in.readStringList(impressionUrls);
                    String clickUrl = in.readString();
                    List<String> clickTrackingUrls = new ArrayList<String>();
                    in.readStringList(clickTrackingUrls);

                    Map<Event, List<String>> trackingEventsUrls =
                            new HashMap<Event, List<String>>();
                    Bundle trackingEventsUrlsBundle = in.readBundle();
                    // A name that Event.fromName does not recognise yields null, and that entry is
                    // skipped rather than stored under a null key.
                    for (String eventName : trackingEventsUrlsBundle.keySet()) {
                        String[] urls = trackingEventsUrlsBundle.getStringArray(eventName);
                        Event event = Event.fromName(eventName);
                        if (event != null) {
                            // Arrays.asList returns a fixed-size list backed by the array, so
                            // callers cannot add to or remove from these URL lists.
                            trackingEventsUrls.put(event, Arrays.asList(urls));
                        }
                    }

                    String errorUrl = in.readString();
                    boolean ad = in.readByte() != 0;
                    return new VideoPlayerPlaylistItem(
                            videoPath,
                            width,
                            height,
                            lockFastForward,
                            skipOffset,
                            skipOnError,
                            impressionUrls,
                            clickUrl,
                            clickTrackingUrls,
                            trackingEventsUrls,
                            errorUrl,
                            ad);
                }

                @Override
                public VideoPlayerPlaylistItem[] newArray(int size) {
                    return new VideoPlayerPlaylistItem[size];
                }
            };

    public String getVideoPath() {
        return videoPath;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public boolean isLockFastForward() {
        return lockFastForward;
    }

    public int getSkipOffset() {
        return skipOffset;
    }

    public boolean isSkipOnError() {
        return skipOnError;
    }

    /**
     * The stored list itself is returned, so changing it changes this item.
     */
    public List<String> getImpressionUrls() {
        return impressionUrls;
    }

    public String getClickUrl() {
        return clickUrl;
    }

    public List<String> getClickTrackingUrls() {
        return clickTrackingUrls;
    }

    public Map<Event, List<String>> getTrackingEventsUrls() {
        return trackingEventsUrls;
    }

    public String getErrorUrl() {
        return errorUrl;
    }

    public boolean isAd() {
        return ad;
    }
}
