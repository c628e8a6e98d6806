/*
 * Base of the portal's fragments. The four dialog methods forward to the host activity cast to
 * AbstractActivity, and do nothing once the fragment is detached. retryLoading shows a yes or no
 * dialog whose yes calls refresh(), an empty hook that subclasses override. Picking a picture goes
 * through checkPermissionAndOpenGallery, which requests storage and camera permission on the
 * activity or opens the gallery at once; the chosen picture returns to PortalActivity, not here.
 */
package th.co.calvino.fragment;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.provider.MediaStore;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import androidx.fragment.app.Fragment;

import com.labters.lottiealertdialoglibrary.ClickListener;
import com.labters.lottiealertdialoglibrary.DialogTypes;
import com.labters.lottiealertdialoglibrary.LottieAlertDialog;

import th.co.calvino.AbstractActivity;
import th.co.calvino.PortalActivity;
import th.co.calvino.R;
import th.co.calvino.model.ServiceError;

/**
 * Base of the portal's screens: the activity's loading and message dialogs, and a retry dialog that
 * calls refresh().
 */
public class AbstractFragment extends Fragment {

    /**
     * The null check drops calls that arrive after the fragment left its activity; the host must
     * be an AbstractActivity or the cast throws.
     */
    protected void showLoading(boolean show) {
        if (getActivity() != null) {
            ((AbstractActivity) getActivity()).showLoading(show);
        }
    }

    protected void showError(String message) {
        if (getActivity() != null) {
            ((AbstractActivity) getActivity()).showError(message);
        }
    }

    protected void showError(ServiceError error) {
        if (getActivity() != null) {
            ((AbstractActivity) getActivity()).showError(error);
        }
    }

    protected void showSuccess(String message) {
        if (getActivity() != null) {
            ((AbstractActivity) getActivity()).showSuccess(message);
        }
    }

    protected void retryLoading(ServiceError error) {
        // No context means the fragment is detached, so no dialog is shown.
        if (getContext() == null) {
            return;
        }
        new LottieAlertDialog.Builder(getContext(), DialogTypes.TYPE_WARNING, null)
                .setTitle(getString(R.string.cannot_load))
                .setDescription(error.getMessage() + "\n" + getString(R.string.retry_or_not))
                .setPositiveText(getString(R.string.yes))
                .setNegativeText(getString(R.string.no))
                .setPositiveTextColor(Color.parseColor("#ffffff"))
                .setNegativeTextColor(Color.parseColor("#ffffff"))
                .setPositiveListener(new ClickListener() {
                    @Override
                    public void onClick(LottieAlertDialog lottieAlertDialog) {
                        // The base refresh does nothing, so in a subclass that does not override
                        // it, yes only closes the dialog.
                        refresh();
                        lottieAlertDialog.dismiss();
                    }
                })
                .setNegativeListener(new ClickListener() {
                    @Override
                    public void onClick(LottieAlertDialog lottieAlertDialog) {
                        lottieAlertDialog.dismiss();
                    }
                })
                .build()
                .show();
    }

    /**
     * Hook for retryLoading; subclasses reload their data here.
     */
    protected void refresh() {
    }

    /**
     * Opens the gallery, first asking for the storage permission when it is missing; PortalActivity
     * calls openGalleryChooser() back with the request code.
     */
    protected void checkPermissionAndOpenGallery(int requestCode) {
        // Only the storage permission decides; when it is granted the gallery opens without
        // checking the camera permission.
        if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.READ_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // Requested on the activity, so the result arrives in the activity's permission
            // callback with this requestCode.
            ActivityCompat.requestPermissions(getActivity(),
                    new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.CAMERA}, requestCode);
        } else {
            openGalleryChooser();
        }
    }

    /**
     * Started on the activity so that PortalActivity.onActivityResult receives the picture and
     * calls setImage.
     */
    public void openGalleryChooser() {
        Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        // Always uses the same gallery request code, whatever requestCode was used for the
        // permission.
        getActivity().startActivityForResult(intent, PortalActivity.ACTIVITY_REQUEST_OPEN_GALLERY_REQUEST);
    }
}
