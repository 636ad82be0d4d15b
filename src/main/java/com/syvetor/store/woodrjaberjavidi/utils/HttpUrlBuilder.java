package com.syvetor.store.woodrjaberjavidi.utils;

import android.net.Uri;

import com.syvetor.store.woodrjaberjavidi.AppContainer;
import com.syvetor.store.woodrjaberjavidi.R;

public class HttpUrlBuilder {

    /**
     * A builder on the store server's base address (the base_url string), for appending paths
     * and query parameters.
     */
    public static Uri.Builder getSyvetorUrlBuilder() {
        return Uri.parse(AppContainer.getInstance().getString(R.string.base_url)).buildUpon();
    }
}
