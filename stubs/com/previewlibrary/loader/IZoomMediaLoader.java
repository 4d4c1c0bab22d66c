// Replacement for the image-preview library (com.previewlibrary, not served): the image loader
// that the app plugs in.
package com.previewlibrary.loader;

import android.content.Context;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;

public interface IZoomMediaLoader {
    void displayImage(Fragment fragment, String url, ImageView imageView, MySimpleTarget target);

    void displayGifImage(Fragment fragment, String url, ImageView imageView, MySimpleTarget target);

    void onStop(Fragment fragment);

    void clearMemory(Context context);
}
