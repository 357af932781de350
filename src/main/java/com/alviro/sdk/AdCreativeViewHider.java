package com.alviro.sdk;

import android.app.Activity;

/**
 * Hides an ad creative view by finishing the activity that shows it. Subclasses change what
 * hiding means.
 */
class AdCreativeViewHider {
    private Activity activity;

    /**
     * @param activity The activity to finish on hide, or null for none.
     */
    public AdCreativeViewHider(Activity activity) {
        this.activity = activity;
    }

    public void hide() {
        if (activity != null) {
            activity.finish();
        }
    }
}
