/*
 * Stand-in for the image cropper library's CropImage, which no registry serves: only the members
 * this app calls. activity(uri) builds the request that starts CropImageActivity for result 203,
 * and getActivityResult(intent) reads what that activity handed back.
 */
package com.theartofdev.edmodo.cropper;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

public final class CropImage {
    static final String EXTRA_GUIDELINES = "guidelines";
    static final String EXTRA_ERROR = "error";

    public static ActivityBuilder activity(Uri uri) {
        return new ActivityBuilder(uri);
    }

    /** The result of the crop activity, or null when it handed back no data. */
    public static CropImageView.CropResult getActivityResult(Intent data) {
        // Here the result only wraps the intent's data URI. The library's getActivityResult
        // instead reads a parcelable result extra, which also carries any error.
        return data == null ? null : new CropImageView.CropResult(data.getData());
    }

    public static final class ActivityBuilder {
        private final Uri uri;
        private CropImageView.Guidelines guidelines;

        ActivityBuilder(Uri uri) {
            this.uri = uri;
        }

        public ActivityBuilder setGuidelines(CropImageView.Guidelines guidelines) {
            this.guidelines = guidelines;
            return this;
        }

        /** Starts the crop activity on the picture, for result 203. */
        public void start(Activity activity) {
            Intent intent = new Intent(activity, CropImageActivity.class)
                    .setData(uri)
                    .putExtra(EXTRA_GUIDELINES, guidelines);
            activity.startActivityForResult(intent, 203);
        }
    }
}
