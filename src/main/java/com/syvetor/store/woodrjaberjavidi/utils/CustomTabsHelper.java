package com.syvetor.store.woodrjaberjavidi.utils;

import android.app.Activity;
import android.net.Uri;
import android.support.customtabs.CustomTabsIntent;
import android.support.v4.content.ContextCompat;

import com.syvetor.store.woodrjaberjavidi.R;

public class CustomTabsHelper {

    /**
     * Opens the address in a custom tab of the browser, in the app's colour.
     */
    public static void openUrl(Activity activity, String url) {
        new CustomTabsIntent.Builder()
                .setToolbarColor(ContextCompat.getColor(activity, R.color.main_color))
                .build()
                .launchUrl(activity, Uri.parse(url));
    }
}
