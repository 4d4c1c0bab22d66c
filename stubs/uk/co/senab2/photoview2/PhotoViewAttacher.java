// Replacement for the photo view of the image-preview library (not served): its tap listeners.
package uk.co.senab2.photoview2;

import android.view.View;

public class PhotoViewAttacher {
    public interface OnViewTapListener {
        void onViewTap(View view, float x, float y);
    }

    public interface OnPhotoTapListener {
        /** x and y are the tap's place on the photo, from 0 to 1. */
        void onPhotoTap(View view, float x, float y);

        void onOutsidePhotoTap();
    }
}
