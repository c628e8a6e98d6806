/*
 * Shows a picture-source menu inside this LinearLayout and turns each tap into a call on a
 * ChatSharePictureDialogActionListener. The options are cancel, take a photo and choose from
 * gallery. The second constructor builds the view with one context but inflates with
 * activityContext, which must be an Activity. Taps do nothing until
 * setChatSharePictureDialogActionListener is called.
 */
package th.co.calvino.view;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import th.co.calvino.R;

public class ChatSharePictureDialogView extends LinearLayout implements View.OnClickListener {
    private Context mContext;
    private ChatSharePictureDialogActionListener mListener;
    private View mRootView;
    private View mViewButtonCancel;
    private View mViewButtonChooseGallery;
    private View mViewButtonTakeAPhoto;

    public ChatSharePictureDialogView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.mContext = context;
        init();
    }

    public ChatSharePictureDialogView(Context context, Context activityContext) {
        super(context);
        // Inflation in init uses this context, not the one given to super.
        this.mContext = activityContext;
        init();
    }

    private void init() {
        // Passing this as the root attaches the layout and returns this view. A non-Activity
        // context makes the cast throw.
        this.mRootView = ((Activity) this.mContext).getLayoutInflater().inflate(R.layout.view_dialog_chat_share_picture, this);
        // Taps on the background around the buttons count as cancel.
        this.mRootView.setOnClickListener(this);
        this.mViewButtonCancel = this.mRootView.findViewById(R.id.viewButtonCancel);
        this.mViewButtonTakeAPhoto = this.mRootView.findViewById(R.id.viewButtonTakePhoto);
        this.mViewButtonChooseGallery = this.mRootView.findViewById(R.id.viewButtonChooseGallery);
        this.mViewButtonCancel.setOnClickListener(this);
        this.mViewButtonTakeAPhoto.setOnClickListener(this);
        this.mViewButtonChooseGallery.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (this.mListener == null) {
            return;
        }
        // Each tapped view is matched by identity against the references found in init.
        if (v == this.mViewButtonCancel || v == this.mRootView) {
            this.mListener.onCancel();
        } else if (v == this.mViewButtonTakeAPhoto) {
            this.mListener.onTakeAPhoto();
        } else if (v == this.mViewButtonChooseGallery) {
            this.mListener.onChooseGallery();
        }
    }

    public void setChatSharePictureDialogActionListener(ChatSharePictureDialogActionListener listener) {
        this.mListener = listener;
    }

    public interface ChatSharePictureDialogActionListener {
        void onCancel();

        void onChooseGallery();

        void onTakeAPhoto();
    }
}
