package app.core;

import android.media.Image;

/**
 * Proxy for the {@link android.media.Image} class.
 */
public interface ImageProxy extends AutoCloseable {
    ImagePlane[] getPlanes();

    int getWidth();

    int getHeight();

    /**
     * Source of the timestamp and info data passed to analyzer output.
     */
    ImageInfoSource getImageInfo();

    int getFormat();

    Image getImage();
}
