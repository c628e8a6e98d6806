/*
 * Stand-in for ozaydin.serkan.com.image_zoom_view.ImageViewZoom (library not served by the
 * registry), written from the app's callers. An AppCompatImageView that zooms by pinch (a
 * ScaleGestureDetector scaling the image matrix, 1x to 4x) and saves its current image to a file.
 */
package ozaydin.serkan.com.image_zoom_view;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

import androidx.appcompat.widget.AppCompatImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class ImageViewZoom extends AppCompatImageView {

    private static final float MAX_SCALE = 4f;

    private final ScaleType mBaseScaleType;
    private final Matrix mMatrix = new Matrix();
    private final ScaleGestureDetector mScaleDetector;
    private float mScale = 1f;
    private ImageViewZoomConfig mConfig;

    public ImageViewZoom(Context context, AttributeSet attrs) {
        super(context, attrs);
        mBaseScaleType = getScaleType();
        mScaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                if (getDrawable() == null) {
                    return false;
                }
                if (mScale == 1f) {
                    mMatrix.set(getImageMatrix());
                    setScaleType(ScaleType.MATRIX);
                }
                float factor = Math.max(1f / mScale, Math.min(detector.getScaleFactor(), MAX_SCALE / mScale));
                mScale *= factor;
                mMatrix.postScale(factor, factor, detector.getFocusX(), detector.getFocusY());
                setImageMatrix(mMatrix);
                if (mScale <= 1f) {
                    resetZoom();
                }
                return true;
            }
        });
    }

    public void setConfig(ImageViewZoomConfig config) {
        mConfig = config;
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        // Called from the super constructor too, before the fields are set.
        if (mBaseScaleType != null) {
            resetZoom();
        }
    }

    private void resetZoom() {
        mScale = 1f;
        setScaleType(mBaseScaleType);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        mScaleDetector.onTouchEvent(event);
        if (event.getPointerCount() > 1 && getParent() != null) {
            getParent().requestDisallowInterceptTouchEvent(true);
        }
        super.onTouchEvent(event);
        return true;
    }

    /**
     * Writes the current image to {@code <external files dir or files dir>/<folderName>/<fileName>.<ext>}
     * and reports the file, or the exception (also when there is no image). With saveProperty and
     * onlyOnDialog in the config the write waits for the user: a long press stands in for the
     * library's save dialog.
     */
    public void saveImage(Activity activity, String folderName, String fileName, Bitmap.CompressFormat format,
                          int quality, ImageViewZoomConfig config, SaveFileListener listener) {
        if (config != null && config.saveProperty
                && config.saveMethod == ImageViewZoomConfig.ImageViewZoomConfigSaveMethod.onlyOnDialog) {
            setOnLongClickListener(v -> {
                save(activity, folderName, fileName, format, quality, listener);
                return true;
            });
        } else {
            save(activity, folderName, fileName, format, quality, listener);
        }
    }

    private void save(Activity activity, String folderName, String fileName, Bitmap.CompressFormat format,
                      int quality, SaveFileListener listener) {
        try {
            Drawable drawable = getDrawable();
            if (drawable == null) {
                throw new IOException("No image to save");
            }
            Bitmap bitmap = null;
            if (drawable instanceof BitmapDrawable) {
                bitmap = ((BitmapDrawable) drawable).getBitmap();
            }
            if (bitmap == null) {
                int width = drawable.getIntrinsicWidth() > 0 ? drawable.getIntrinsicWidth() : getWidth();
                int height = drawable.getIntrinsicHeight() > 0 ? drawable.getIntrinsicHeight() : getHeight();
                if (width <= 0 || height <= 0) {
                    throw new IOException("Image has no size");
                }
                bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(bitmap);
                drawable.setBounds(0, 0, width, height);
                drawable.draw(canvas);
            }

            File folder = activity.getExternalFilesDir(folderName);
            if (folder == null) {
                folder = new File(activity.getFilesDir(), folderName);
            }
            if (!folder.isDirectory() && !folder.mkdirs()) {
                throw new IOException("Cannot create " + folder);
            }
            File file = new File(folder, fileName + "." + extension(format));
            OutputStream out = new FileOutputStream(file);
            try {
                if (!bitmap.compress(format, quality, out)) {
                    throw new IOException("Cannot encode the image");
                }
            } finally {
                out.close();
            }
            listener.onSuccess(file);
        } catch (Exception e) {
            listener.onFail(e);
        }
    }

    private static String extension(Bitmap.CompressFormat format) {
        switch (format) {
            case JPEG:
                return "jpg";
            case PNG:
                return "png";
            default:
                return "webp";
        }
    }
}
