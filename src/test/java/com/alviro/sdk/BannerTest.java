package com.alviro.sdk;

import android.app.Activity;
import android.webkit.WebView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowWebView;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

public class BannerTest extends Host {

    /** Records the names of the AdListener callbacks in order. */
    static class Events implements AdListener {
        final List<String> names = new ArrayList<>();

        public void onAdLoad(Ad ad) { names.add("load"); }
        public void onAdFailedToLoad(Ad ad) { names.add("failed"); }
        public void onAdClick(Ad ad) { names.add("click"); }
        public void onAdPresentScreen(Ad ad) { names.add("present"); }
        public void onAdLeaveApplication(Ad ad) { names.add("leave"); }
        public void onAdDismissScreen(Ad ad) { names.add("dismiss"); }

        Callable<Boolean> has(final String name) {
            return new Callable<Boolean>() {
                public Boolean call() {
                    return names.contains(name);
                }
            };
        }
    }

    static Activity activity() {
        return Robolectric.buildActivity(Activity.class).setup().get();
    }

    static WebView webViewOf(android.view.View view) {
        if (view instanceof WebView) {
            return (WebView) view;
        }
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                WebView found = webViewOf(group.getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void imageBannerLoadsFromTheServer() throws Exception {
        Activity activity = activity();
        AdView adView = new AdView(activity, "site-1", AdSize.MMA);
        activity.setContentView(adView);
        Events events = new Events();
        adView.setListener(events);

        adView.loadAd();
        idleUntil(events.has("load"));

        String post = server.requests().get(0);
        assertTrue(post, post.startsWith("POST /site/site-1 "));
        assertTrue(post, post.contains("banner_type=mma") && post.contains("format=json"));
        ShadowWebView.LoadDataWithBaseURL page = shadowOf(webViewOf(adView)).getLastLoadDataWithBaseURL();
        assertTrue(page.data.contains(server.baseUrl() + "banner.png"));
        assertTrue(page.data.contains(server.baseUrl() + "click/banner"));
        assertEquals("[load]", events.names.toString());
    }

    @Test
    public void emptySiteTokenIsRefused() {
        try {
            new AdView(activity(), "", AdSize.MMA);
            fail();
        } catch (RuntimeException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("siteToken cannot be empty"));
        }
    }
}
