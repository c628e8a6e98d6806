/*
 * Stand-in for org.imaginativeworld.whynotimagecarousel.ImageCarousel (library not served by the
 * registry), written from the app's callers. A horizontal RecyclerView with a PagerSnapHelper, one
 * full-width page per CarouselItem; URL images load with Picasso, drawable items with
 * setImageResource. Page taps go to the CarouselListener, the current page to the
 * CarouselOnScrollListener.
 */
package org.imaginativeworld.whynotimagecarousel;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;
import androidx.lifecycle.LifecycleOwner;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.PagerSnapHelper;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;

import com.squareup.picasso.Picasso;

import org.imaginativeworld.whynotimagecarousel.listener.CarouselListener;
import org.imaginativeworld.whynotimagecarousel.listener.CarouselOnScrollListener;
import org.imaginativeworld.whynotimagecarousel.model.CarouselItem;

import java.util.ArrayList;
import java.util.List;

public class ImageCarousel extends FrameLayout {

    private final RecyclerView mRecyclerView;
    private final LinearLayoutManager mLayoutManager;
    private final PagerSnapHelper mSnapHelper = new PagerSnapHelper();
    private final CarouselAdapter mAdapter = new CarouselAdapter();
    private List<CarouselItem> mData = new ArrayList<>();
    private CarouselListener mCarouselListener;
    private CarouselOnScrollListener mOnScrollListener;

    public ImageCarousel(Context context, AttributeSet attrs) {
        super(context, attrs);
        mRecyclerView = new RecyclerView(context);
        mLayoutManager = new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false);
        mRecyclerView.setLayoutManager(mLayoutManager);
        mRecyclerView.setAdapter(mAdapter);
        mSnapHelper.attachToRecyclerView(mRecyclerView);
        mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                int position = currentPosition();
                if (mOnScrollListener != null && position != RecyclerView.NO_POSITION) {
                    mOnScrollListener.onScrollStateChanged(recyclerView, newState, position, mData.get(position));
                }
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                int position = currentPosition();
                if (mOnScrollListener != null && position != RecyclerView.NO_POSITION) {
                    mOnScrollListener.onScrolled(recyclerView, dx, dy, position, mData.get(position));
                }
            }
        });
        addView(mRecyclerView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void setData(List<CarouselItem> data) {
        mData = new ArrayList<>(data);
        mAdapter.notifyDataSetChanged();
        mRecyclerView.scrollToPosition(0);
        // The first page is reported at once, so a page counter is right before any layout.
        if (mOnScrollListener != null && !mData.isEmpty()) {
            mOnScrollListener.onScrolled(mRecyclerView, 0, 0, 0, mData.get(0));
        }
    }

    public List<CarouselItem> getData() {
        return mData;
    }

    public void setCarouselListener(CarouselListener listener) {
        mCarouselListener = listener;
    }

    public void setOnScrollListener(CarouselOnScrollListener listener) {
        mOnScrollListener = listener;
    }

    /** Drops the listeners when the owner (the fragment's view) is destroyed. */
    public void registerLifecycle(LifecycleOwner lifecycleOwner) {
        lifecycleOwner.getLifecycle().addObserver(new LifecycleEventObserver() {
            @Override
            public void onStateChanged(LifecycleOwner source, Lifecycle.Event event) {
                if (event == Lifecycle.Event.ON_DESTROY) {
                    source.getLifecycle().removeObserver(this);
                    mCarouselListener = null;
                    mOnScrollListener = null;
                }
            }
        });
    }

    private int currentPosition() {
        View snapView = mSnapHelper.findSnapView(mLayoutManager);
        if (snapView == null) {
            return RecyclerView.NO_POSITION;
        }
        int position = mLayoutManager.getPosition(snapView);
        return position < mData.size() ? position : RecyclerView.NO_POSITION;
    }

    private static class PageHolder extends RecyclerView.ViewHolder {
        private final ViewBinding binding;

        PageHolder(View view, ViewBinding binding) {
            super(view);
            this.binding = binding;
        }
    }

    private class CarouselAdapter extends RecyclerView.Adapter<PageHolder> {

        @Override
        public PageHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            ViewBinding binding = null;
            if (mCarouselListener != null) {
                binding = mCarouselListener.onCreateViewHolder(LayoutInflater.from(parent.getContext()), parent);
            }
            if (binding != null) {
                return new PageHolder(binding.getRoot(), binding);
            }
            ImageView imageView = new ImageView(parent.getContext());
            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            imageView.setLayoutParams(new RecyclerView.LayoutParams(
                    RecyclerView.LayoutParams.MATCH_PARENT, RecyclerView.LayoutParams.MATCH_PARENT));
            return new PageHolder(imageView, null);
        }

        @Override
        public void onBindViewHolder(final PageHolder holder, int position) {
            CarouselItem item = mData.get(position);
            if (holder.binding != null) {
                if (mCarouselListener != null) {
                    mCarouselListener.onBindViewHolder(holder.binding, item, position);
                }
            } else if (item.getImageUrl() != null) {
                Picasso.with(holder.itemView.getContext()).load(item.getImageUrl()).into((ImageView) holder.itemView);
            } else {
                ((ImageView) holder.itemView).setImageResource(item.getImageDrawable());
            }
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int current = holder.getBindingAdapterPosition();
                    if (mCarouselListener != null && current != RecyclerView.NO_POSITION) {
                        mCarouselListener.onClick(current, mData.get(current));
                    }
                }
            });
            holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    int current = holder.getBindingAdapterPosition();
                    if (mCarouselListener != null && current != RecyclerView.NO_POSITION) {
                        mCarouselListener.onLongClick(current, mData.get(current));
                    }
                    return true;
                }
            });
        }

        @Override
        public int getItemCount() {
            return mData.size();
        }
    }
}
