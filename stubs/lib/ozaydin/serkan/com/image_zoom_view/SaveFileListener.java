/*
 * Stand-in for ozaydin.serkan.com.image_zoom_view.SaveFileListener (library not served by the
 * registry), written from the app's callers: the result of ImageViewZoom.saveImage.
 */
package ozaydin.serkan.com.image_zoom_view;

import java.io.File;

public interface SaveFileListener {
    void onSuccess(File file);

    void onFail(Exception e);
}
