// Stand-in for Android-Image-Cropper's CropImageView (not served here): only its guidelines
// setting, which the app passes to the cropper.
package com.theartofdev.edmodo.cropper;

public class CropImageView {

    /** When a crop window shows its guidelines (here: always). */
    public enum Guidelines { ON }

    /**
     * Nothing here is a view and none can be made, unlike the library's CropImageView, which is a
     * FrameLayout.
     */
    private CropImageView() {
    }
}
