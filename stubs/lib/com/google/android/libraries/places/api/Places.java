/*
 * Stand-in for com.google.android.libraries.places.api.Places (the served Places SDK lacks this
 * API), written from the app's caller (ShopLocationFragment). It only records that it was
 * initialised; there is no Places service here.
 */
package com.google.android.libraries.places.api;

import android.content.Context;

public final class Places {

    private static boolean sInitialized;

    private Places() {
    }

    public static void initialize(Context context, String apiKey) {
        sInitialized = true;
    }

    public static boolean isInitialized() {
        return sInitialized;
    }
}
