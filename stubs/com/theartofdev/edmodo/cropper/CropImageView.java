/*
 * Stand-in for Android Image Cropper's CropImageView (com.theartofdev.edmodo.cropper.CropImageView): only the
 * option enums that CropImage.ActivityBuilder takes. The crop itself is done by CropImageActivity.
 */
package com.theartofdev.edmodo.cropper;

public class CropImageView {

    public enum Guidelines {
        ON_TOUCH, ON, OFF
    }

    public enum RequestSizeOptions {
        NONE, RESIZE_INSIDE
    }
}
