package com.alviro.sdk;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;

import com.alviro.example.HostWebView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class InterstitialTest extends Host {

    @Test
    public void loadsShowsFullScreenAndClosesThroughMraid() throws Exception {
        Activity activity = BannerTest.activity();
        InterstitialAd interstitial = new InterstitialAd(activity, "site-2");
        BannerTest.Events events = new BannerTest.Events();
        interstitial.setListener(events);

        interstitial.loadAd();
        idleUntil(events.has("load"));
        assertTrue(server.requests().get(0).contains("banner_type=rich_media"));

        assertTrue(interstitial.show());
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(AdActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(AdActivity.COMMAND_SHOW_AD_CREATIVE_VIEW, intent.getIntExtra(AdActivity.INTENT_EXTRA_COMMAND_ID, -1));
        // setup() creates, starts and resumes AdActivity from the started intent; present is only
        // reported once the creative is up there.
        ActivityController<AdActivity> screen = Robolectric.buildActivity(AdActivity.class, intent).setup();
        idleUntil(events.has("present"));

        AdCreativeView creative = find(screen.get().getWindow().getDecorView(), AdCreativeView.class);
        assertEquals(server.baseUrl() + "interstitial.html", shadowOf(find(creative, WebView.class)).getLastLoadedUrl());
        // The creative's width equals the width of the system display metrics, so it fills the
        // screen across.
        assertEquals(Resources.getSystem().getDisplayMetrics().widthPixels, creative.getLayoutParams().width);
        assertEquals(View.VISIBLE, creative.getCloseButtonVisibility());
        // A second show() while the first is on screen has nothing left to show.
        assertFalse(interstitial.show());

        // The close button is the creative's child at index 1. Its click sends mraidBridge.close()
        // to the page, which finishes AdActivity.
        ImageView close = (ImageView) creative.getChildAt(1);
        close.performClick();
        settle();
        assertTrue(HostWebView.scripts.contains("mraidBridge.close();"));
        assertTrue(screen.get().isFinishing());
        // A finishing activity is not torn down here on its own, so the test drives it to destroy,
        // and dismiss follows.
        screen.pause().stop().destroy();
        idleUntil(events.has("dismiss"));
        assertEquals("[load, present, dismiss]", events.names.toString());
    }

    @Test
    public void showWithNothingLoadedReturnsFalse() throws Exception {
        Activity activity = BannerTest.activity();
        InterstitialAd interstitial = new InterstitialAd(activity, "site-2");
        BannerTest.Events events = new BannerTest.Events();
        interstitial.setListener(events);
        assertFalse(interstitial.show());

        // With rich_media.json no longer served, the load ends in failed, and show() still returns
        // false without starting anything.
        serve("rich_media.json", null);
        interstitial.loadAd();
        idleUntil(events.has("failed"));
        assertFalse(interstitial.show());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
