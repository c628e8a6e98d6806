/*
 * Builds a view holding an image carousel filled with three fixed remote image items, binds the
 * carousel to the view's lifecycle, and logs the item position whenever the carousel reports a
 * scroll.
 */
package th.co.calvino.fragment;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import org.imaginativeworld.whynotimagecarousel.ImageCarousel;
import org.imaginativeworld.whynotimagecarousel.listener.CarouselOnScrollListener;
import org.imaginativeworld.whynotimagecarousel.model.CarouselItem;

import th.co.calvino.R;

public class SampleFragment extends Fragment {

    private static final String TAG = SampleFragment.class.getSimpleName();
    private ImageView mImgPost;

    public SampleFragment() {

    }

    /**
     * Returns a new fragment whose argument bundle is empty; neither parameter is put into it.
     */
    public static SampleFragment newInstance(String param1, String param2) {
        SampleFragment fragment = new SampleFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // attachToRoot is false because the fragment manager attaches the returned view to the
        // container itself.
        View view = inflater.inflate(R.layout.fragment_sample, container, false);

        ImageCarousel imgCarousel = view.findViewById(R.id.carousel);

        // The carousel shows the items in the order they are added here.
        List<CarouselItem> list_images = new ArrayList<CarouselItem>();
        list_images.add(new CarouselItem("https://www.sample-images.example/assets/images/review_video.jpg"));
        list_images.add(new CarouselItem("https://www.sample-images.example/assets/images/signage_meaning.jpg"));
        list_images.add(new CarouselItem("https://www.sample-images.example/assets/images/compare_cover.jpg"));


        // The view lifecycle owner ends when this view is destroyed, for example on the back
        // stack, rather than when the fragment is, so the carousel follows each rebuilt view.
        imgCarousel.registerLifecycle(getViewLifecycleOwner());

        imgCarousel.setData(list_images);

        // Only onScrolled does any work; the scroll-state callback is left empty.
        imgCarousel.setOnScrollListener(new CarouselOnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int i, int i1, CarouselItem carouselItem) {

            }

            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int i, int i1, int position, CarouselItem carouselItem) {

                // The item position is logged; the other scroll values are not used.
                Log.i("TAG_DEBUG", "ITEM AT: " + position);
            }
        });

        return view;
    }
}
