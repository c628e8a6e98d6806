/*
 * Shows a full-screen, vertical list of pictures passed in the "images" parcelable extra. For each
 * image it inflates a zoomable row into the layout and has Picasso load the large picture into it
 * asynchronously.
 */
package th.co.calvino;

import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;

import com.squareup.picasso.Picasso;

import java.util.ArrayList;

import ozaydin.serkan.com.image_zoom_view.ImageViewZoom;
import th.co.calvino.model.CustomImage;

/**
 * Full-screen viewer: every picture of the "images" extra (a product's or a shop's), one under
 * another, each zoomable; the close button finishes.
 */
public class ImageListViewerActivity extends AbstractActivity {

    private LinearLayout mLayoutImages;
    private View mBtnClose;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Hides the status bar for this window.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_image_list_viewer);
        _outletObject();

        // The "images" extra is required: the loop below iterates the list directly.
        ArrayList<CustomImage> images = getIntent().getParcelableArrayListExtra("images");
        for (CustomImage image : images) {
            // Inflated with the parent but not attached, so the row layout's own layout params
            // apply; it is added on the next line.
            ImageViewZoom imageView = (ImageViewZoom) getLayoutInflater().inflate(R.layout.row_image_list_viewer, mLayoutImages, false);
            mLayoutImages.addView(imageView);
            // Picasso loads in the background; rows appear empty until each picture arrives.
            Picasso.with(this).load(image.getLarge()).into(imageView);
        }
    }

    private void _outletObject() {
        this.mLayoutImages = (LinearLayout) findViewById(R.id.layoutImages);
        this.mBtnClose = findViewById(R.id.btnClose);

        this.mBtnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
}
