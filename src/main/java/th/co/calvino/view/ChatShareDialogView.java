/*
 * Shows a share menu inside this LinearLayout and turns each tap into a call on a
 * ChatShareDialogActionListener. The options are cancel, send location and send photo. Taps are
 * ignored until a listener is set with setChatShareDialogActionListener.
 */
package th.co.calvino.view;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import th.co.calvino.R;

public class ChatShareDialogView extends LinearLayout implements View.OnClickListener {
    private Context mContext;
    private ChatShareDialogActionListener mListener;
    private View mRootView;
    private View mViewButtonCancel;
    private View mViewButtonSendLocation;
    private View mViewButtonSendPhoto;

    public ChatShareDialogView(Context context) {
        super(context);
        this.mContext = context;
        init();
    }

    public ChatShareDialogView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.mContext = context;
        init();
    }

    public void init() {
        // Because this view is the inflation root, inflate attaches the layout to it and returns
        // this view, so mRootView is the view itself. The cast throws ClassCastException unless
        // the context is an Activity.
        this.mRootView = ((Activity) this.mContext).getLayoutInflater().inflate(R.layout.view_dialog_chat_share, this);
        // Taps on the background outside the buttons land here and are treated as cancel.
        this.mRootView.setOnClickListener(this);
        this.mViewButtonCancel = this.mRootView.findViewById(R.id.viewButtonCancel);
        this.mViewButtonSendLocation = this.mRootView.findViewById(R.id.viewButtonSendLocation);
        this.mViewButtonSendPhoto = this.mRootView.findViewById(R.id.viewButtonSendPhoto);
        this.mViewButtonCancel.setOnClickListener(this);
        this.mViewButtonSendLocation.setOnClickListener(this);
        this.mViewButtonSendPhoto.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Any taps made before a listener is set are dropped.
        if (this.mListener == null) {
            return;
        }
        // References are compared by identity with the views stored in init.
        if (v == this.mViewButtonCancel || v == this.mRootView) {
            this.mListener.onCancel();
        } else if (v == this.mViewButtonSendLocation) {
            this.mListener.onSendLocation();
        } else if (v == this.mViewButtonSendPhoto) {
            this.mListener.onSendPhoto();
        }
    }

    /**
     * Replaces any earlier listener, and passing null turns the callbacks off.
     */
    public void setChatShareDialogActionListener(ChatShareDialogActionListener listener) {
        this.mListener = listener;
    }

    public interface ChatShareDialogActionListener {
        void onCancel();

        void onSendLocation();

        void onSendPhoto();
    }
}
