/*
 * Stand-in for org.imaginativeworld.whynotimagecarousel.listener.CarouselOnScrollListener (library
 * not served by the registry), written from the app's callers, which implement both methods.
 * position is the page currently shown, item its CarouselItem.
 */
package org.imaginativeworld.whynotimagecarousel.listener;

import androidx.recyclerview.widget.RecyclerView;

import org.imaginativeworld.whynotimagecarousel.model.CarouselItem;

public interface CarouselOnScrollListener {
    void onScrollStateChanged(RecyclerView recyclerView, int newState, int position, CarouselItem carouselItem);

    void onScrolled(RecyclerView recyclerView, int dx, int dy, int position, CarouselItem carouselItem);
}
