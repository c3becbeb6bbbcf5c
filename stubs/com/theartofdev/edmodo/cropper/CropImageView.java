/*
 * Stand-in for the image cropper library's CropImageView: only the guideline option and the crop
 * result that this app uses.
 */
package com.theartofdev.edmodo.cropper;

import android.net.Uri;

public class CropImageView {

    public enum Guidelines {
        /**
         * Only ON exists here; the library also has OFF and ON_TOUCH.
         */
        ON
    }

    public static class CropResult {
        private final Uri uri;

        CropResult(Uri uri) {
            this.uri = uri;
        }

        /** The cropped picture's URI. */
        public Uri getUri() {
            return uri;
        }
    }
}
