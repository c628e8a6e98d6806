/*
 * Start screen for a member who has not opened a shop yet. One button copies an invite link built
 * from the member's code to the clipboard. Another opens StoreInfoFormActivity in edit mode. A
 * two-page guide carousel keeps two indicator dots in step with the page shown.
 */
package th.co.calvino.fragment;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import org.imaginativeworld.whynotimagecarousel.ImageCarousel;
import org.imaginativeworld.whynotimagecarousel.listener.CarouselOnScrollListener;
import org.imaginativeworld.whynotimagecarousel.model.CarouselItem;

import th.co.calvino.R;
import th.co.calvino.StoreInfoFormActivity;
import th.co.calvino.app.MyApplication;

public class ShopStartFragment extends AbstractFragment {

    private static final String TAG = ShopStartFragment.class.getSimpleName();

    private View mBtnCopyLink;
    private View mBtnOpenShop;
    private ImageCarousel mCarousel;
    private ImageView mImgIndicator1;
    private ImageView mImgIndicator2;

    public ShopStartFragment() {
        // Required empty public constructor
    }

    public static ShopStartFragment newInstance(String param1, String param2) {
        ShopStartFragment fragment = new ShopStartFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_shop_start, container, false);

        mBtnCopyLink = view.findViewById(R.id.btnCopyLink);
        mBtnOpenShop = view.findViewById(R.id.btnOpenShop);
        mCarousel = (ImageCarousel) view.findViewById(R.id.carousel);
        mImgIndicator1 = (ImageView) view.findViewById(R.id.imgIndicator1);
        mImgIndicator2 = (ImageView) view.findViewById(R.id.imgIndicator2);


        mBtnCopyLink.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The link ends with the member_code of the app-wide member, read at click time,
                // so it reflects whoever is signed in then.
                String url = "https://web.shop-app.example/index.php/Site/authen/register/"+MyApplication.getInstance().getMember().getMember_code();
                ClipboardManager clipboard = (ClipboardManager) getContext().getSystemService(Context.CLIPBOARD_SERVICE);

                // The clip is plain text labelled "invite_link"; setting it replaces whatever the
                // clipboard held.
                ClipData clip = ClipData.newPlainText("invite_link", url);
                clipboard.setPrimaryClip(clip);

                Toast.makeText(getContext(), R.string.recommedation_link_has_been_copied, Toast.LENGTH_SHORT).show();
            }
        });

        mBtnOpenShop.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getContext(), StoreInfoFormActivity.class);
                // The form activity receives edit_mode as true when started from here.
                intent.putExtra("edit_mode", true);
                startActivity(intent);
            }
        });

        // Exactly two guide images, matching the two indicator dots below.
        List<CarouselItem> list = new ArrayList<>();
        list.add(new CarouselItem(R.drawable.open_shop_guide_1));
        list.add(new CarouselItem(R.drawable.open_shop_guide_2));

        mCarousel.setData(list);

        // Tied to the view lifecycle rather than the fragment, so the carousel follows the view
        // being created and destroyed.
        mCarousel.registerLifecycle(getViewLifecycleOwner());

        mCarousel.setOnScrollListener(new CarouselOnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy, int carouselPosition, CarouselItem carouselItem) {
                // Position 0 highlights the first dot and any other position the second; this is
                // enough only while the carousel holds two items.
                if(carouselPosition == 0){
                    mImgIndicator1.setImageResource(R.drawable.circle_indicator_selected);
                    mImgIndicator2.setImageResource(R.drawable.circle_indicator_unselected);
                }else {
                    mImgIndicator1.setImageResource(R.drawable.circle_indicator_unselected);
                    mImgIndicator2.setImageResource(R.drawable.circle_indicator_selected);
                }

                Log.i("TAG_DEBUG", "ON POSITION: "+carouselPosition);
            }

            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState, int currentPosition, CarouselItem carouselItem) {

            }
        });

        return view;
    }


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

    }
}
