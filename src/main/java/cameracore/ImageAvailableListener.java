/*
 * Told when an image source has a new image.
 */
package cameracore;

public interface ImageAvailableListener {
    void onImageAvailable(ImageSource imageSource);
}
