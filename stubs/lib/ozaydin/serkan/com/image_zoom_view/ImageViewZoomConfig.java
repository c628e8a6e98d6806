/*
 * Stand-in for ozaydin.serkan.com.image_zoom_view.ImageViewZoomConfig (library not served by the
 * registry), written from the app's callers, which build it with saveProperty and saveMethod and
 * hand it to ImageViewZoom.
 */
package ozaydin.serkan.com.image_zoom_view;

public class ImageViewZoomConfig {

    public enum ImageViewZoomConfigSaveMethod {
        onlyOnDialog,
        always
    }

    final boolean saveProperty;
    final ImageViewZoomConfigSaveMethod saveMethod;

    private ImageViewZoomConfig(Builder builder) {
        saveProperty = builder.mSaveProperty;
        saveMethod = builder.mSaveMethod;
    }

    public static class Builder {
        private boolean mSaveProperty;
        private ImageViewZoomConfigSaveMethod mSaveMethod = ImageViewZoomConfigSaveMethod.onlyOnDialog;

        public Builder saveProperty(boolean saveProperty) {
            mSaveProperty = saveProperty;
            return this;
        }

        public Builder saveMethod(ImageViewZoomConfigSaveMethod saveMethod) {
            mSaveMethod = saveMethod;
            return this;
        }

        public ImageViewZoomConfig build() {
            return new ImageViewZoomConfig(this);
        }
    }
}
