/*
 * Stand-in for com.google.android.libraries.places.api.model.Place (the served Places SDK lacks
 * this API), written from the app's caller (ShopLocationFragment): only the field names it asks for.
 */
package com.google.android.libraries.places.api.model;

public final class Place {

    private Place() {
    }

    public enum Field {
        ID,
        NAME
    }
}
