/*
 * Lets the user change a post's topic and picture, then saves the change in one or two requests.
 * onCreate reads the post from the arguments, and onCreateView binds and fills the views. The save
 * button runs _save: it uploads a newly chosen picture through CustomImage.upload and then calls
 * Feed.update with the result, or calls Feed.update directly when no picture was chosen.
 * mNewPicturePath is the state shared by setImage, _showPicture and _save. On success the updated
 * post goes back through PortalActivity.popFragments, and the application-wide updated-feed flag
 * is set.
 */
package th.co.calvino.fragment;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;


import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import th.co.calvino.PortalActivity;
import th.co.calvino.R;
import th.co.calvino.app.MyApplication;
import th.co.calvino.model.CustomImage;
import th.co.calvino.model.Feed;
import th.co.calvino.model.ServiceError;
import th.co.calvino.utils.CountingRequestBody;

/**
 * Edits a shop post given in the "feed" argument: its topic and its picture. The edited post goes
 * back to the previous screen as "edit_feed".
 */
public class PostPromoteFragment extends AbstractFragment {
    private static final String TAG = PostPromoteFragment.class.getSimpleName();

    private ImageView mImgBack;
    private EditText mTxtTopic;
    private ImageView mImgPicture;
    private View mBtnChangePicture;
    private View mBtnSave;
    private View mViewUpload;
    private TextView mLblUpload;
    private ProgressBar mProgressUpload;

    /**
     * Stays null when the "feed" argument is absent; the topic field then starts empty and no
     * remote picture is shown.
     */
    private Feed mFeed;
    /**
     * File path of the picture chosen on this screen; null keeps the post's picture.
     */
    private String mNewPicturePath;

    public PostPromoteFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The arguments are read once here, before any view exists, so mFeed is ready when
        // _outletObject fills the fields.
        if (getArguments() != null && getArguments().containsKey("feed")) {
            mFeed = getArguments().getParcelable("feed");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_post_promote, container, false);
        _outletObject(view);
        return view;
    }

    /**
     * Binds every view and its listeners. It runs on each onCreateView, so a recreated view is
     * refilled from mFeed and from any picture path already held in mNewPicturePath.
     */
    private void _outletObject(View view) {
        mImgBack = (ImageView) view.findViewById(R.id.imgBack);
        mTxtTopic = (EditText) view.findViewById(R.id.txtTopic);
        mImgPicture = (ImageView) view.findViewById(R.id.imgPicture);
        mBtnChangePicture = view.findViewById(R.id.btnChangePicture);
        mBtnSave = view.findViewById(R.id.btnSave);
        mViewUpload = view.findViewById(R.id.viewUpload);
        mLblUpload = (TextView) view.findViewById(R.id.lblUpload);
        mProgressUpload = (ProgressBar) view.findViewById(R.id.progressUpload);

        mImgBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((PortalActivity) getActivity()).backFragmentStack();
            }
        });

        if (mFeed != null) {
            mTxtTopic.setText(mFeed.getTopic());
        }
        _showPicture();

        // The upload panel stays hidden until _save starts an upload, and each upload callback
        // hides it again.
        mViewUpload.setVisibility(View.GONE);

        mBtnChangePicture.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                checkPermissionAndOpenGallery(PortalActivity.REQUEST_PERMISSION_WRITE_EXT_STORAGE_AND_CAMERA_CODE_FROM_POST_PROMOTE);
            }
        });

        mBtnSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                _save();
            }
        });
    }

    /**
     * A picture chosen on this screen takes priority over the post's own. The local file is fitted
     * and center-cropped, while the post's first image is loaded by its medium URL. With neither,
     * the ImageView is left as it is.
     */
    private void _showPicture() {
        if (mNewPicturePath != null) {
            Picasso.with(getContext()).load(new File(mNewPicturePath)).fit().centerCrop().into(mImgPicture);
        } else if (mFeed != null && mFeed.getImages() != null && mFeed.getImages().size() > 0
                && !TextUtils.isEmpty(mFeed.getImages().get(0).getMedium())) {
            Picasso.with(getContext()).load(mFeed.getImages().get(0).getMedium()).into(mImgPicture);
        }
    }

    /**
     * An empty or null path is ignored, so the current choice survives. When the view is not built
     * yet, the path is only stored, and _outletObject shows it later through _showPicture.
     */
    public void setImage(String picPath) {
        if (TextUtils.isEmpty(picPath)) {
            return;
        }
        mNewPicturePath = picPath;
        if (mImgPicture != null) {
            _showPicture();
        }
    }

    private void _save() {
        // Trimming first means a topic of only spaces counts as empty, so no request is sent.
        final String topic = mTxtTopic.getText().toString().trim();
        if (TextUtils.isEmpty(topic)) {
            showError(getString(R.string.post_promote_please_enter_topic));
            return;
        }

        // Save stays disabled for the whole upload-and-update chain, so a second tap cannot start
        // another request. Only the error paths enable it again, because success leaves the
        // screen.
        mBtnSave.setEnabled(false);
        if (mNewPicturePath == null) {
            _updateFeed(topic, null);
            return;
        }

        _showUploadProgress(0);
        mViewUpload.setVisibility(View.VISIBLE);
        // The picture is sent as image 1, and the CustomImage it returns becomes the only element
        // of the image list passed to Feed.update.
        CustomImage.upload(getContext(), new File(mNewPicturePath), 1, new CountingRequestBody.Listener() {
            @Override
            public void onRequestProgress(long bytesWritten, long contentLength, int currentImage) {
                // Upload callbacks can arrive after the fragment has left its activity, when
                // getString would throw, so late callbacks are dropped.
                if (!isAdded()) {
                    return;
                }
                // Worked example: 512 of 2048 bytes gives 512 * 100 / 2048 = 25. A zero or
                // negative length gives 0 instead of dividing, and the cap keeps the bar at 100 at
                // most.
                int percent = contentLength > 0 ? (int) (bytesWritten * 100 / contentLength) : 0;
                _showUploadProgress(Math.min(percent, 100));
            }
        }, new CustomImage.OnUploadListener() {
            @Override
            public void onResponse(CustomImage image) {
                if (!isAdded()) {
                    return;
                }
                mViewUpload.setVisibility(View.GONE);
                List<CustomImage> images = new ArrayList<>();
                images.add(image);
                _updateFeed(topic, images);
            }

            @Override
            public void onError(ServiceError e) {
                if (!isAdded()) {
                    return;
                }
                mViewUpload.setVisibility(View.GONE);
                mBtnSave.setEnabled(true);
                showError(e);
            }
        });
    }

    /**
     * The bar and the label change together; the label's string resource takes the percent as its
     * format argument.
     */
    private void _showUploadProgress(int percent) {
        mProgressUpload.setProgress(percent);
        mLblUpload.setText(getString(R.string.post_promote_uploading_progress, percent));
    }

    /**
     * Sends the edit for mFeed's uuid. images is null when no new picture was chosen, and a
     * one-element list after an upload. The loading indicator covers only this request, because
     * the upload uses its own panel.
     */
    private void _updateFeed(String topic, List<CustomImage> images) {
        showLoading(true);
        Feed.update(getContext(), mFeed.getUuid(), topic, images, new Feed.OnGetFeedListener() {
            @Override
            public void onResponse(Feed feed) {
                showLoading(false);
                MyApplication.getInstance().setHasUpdatedFeed(true);
                // The edited post is returned under "edit_feed" only while the fragment still has
                // an activity, but the flag above is set either way.
                if (getActivity() != null) {
                    Bundle b = new Bundle();
                    b.putParcelable("edit_feed", feed);
                    ((PortalActivity) getActivity()).popFragments(b);
                }
            }

            @Override
            public void onError(ServiceError e) {
                showLoading(false);
                // The view may be gone by the time the reply arrives, hence the null check before
                // enabling save again.
                if (mBtnSave != null) {
                    mBtnSave.setEnabled(true);
                }
                showError(e);
            }
        });
    }
}
