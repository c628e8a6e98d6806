/*
 * Stand-in for org.imaginativeworld.whynotimagecarousel.model.CarouselItem (library not served by
 * the registry), written from the app's callers: one carousel page, either an image URL or a
 * drawable resource.
 */
package org.imaginativeworld.whynotimagecarousel.model;

import androidx.annotation.DrawableRes;

public class CarouselItem {
    private final String mImageUrl;
    private final int mImageDrawable;

    public CarouselItem(String imageUrl) {
        mImageUrl = imageUrl;
        mImageDrawable = 0;
    }

    public CarouselItem(@DrawableRes int imageDrawable) {
        mImageUrl = null;
        mImageDrawable = imageDrawable;
    }

    public String getImageUrl() {
        return mImageUrl;
    }

    @DrawableRes
    public int getImageDrawable() {
        return mImageDrawable;
    }
}
