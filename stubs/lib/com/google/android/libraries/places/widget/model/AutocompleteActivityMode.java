/*
 * Stand-in for com.google.android.libraries.places.widget.model.AutocompleteActivityMode (the
 * served Places SDK lacks this API), written from the app's caller (ShopLocationFragment).
 */
package com.google.android.libraries.places.widget.model;

public enum AutocompleteActivityMode {
    FULLSCREEN,
    OVERLAY
}
