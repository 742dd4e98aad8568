// Stand-in for dhaval2404's ImagePicker (no registry serves it): starts the system image picker for the
// request code; the picked image's URI comes back to onActivityResult.
package com.github.dhaval2404.imagepicker;

import android.app.Activity;
import android.content.Intent;

public class ImagePicker {

    public static Builder with(Activity activity) {
        return new Builder(activity);
    }

    public static class Builder {
        private final Activity activity;

        Builder(Activity activity) {
            this.activity = activity;
        }

        /**
         * Ignores the size limit, unlike the library, which compresses the picked image.
         */
        public Builder compress(int maxSizeKb) {
            return this;
        }

        public void start(int requestCode) {
            activity.startActivityForResult(new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"), requestCode);
        }
    }
}
