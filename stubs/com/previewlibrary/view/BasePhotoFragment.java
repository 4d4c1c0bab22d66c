// Replacement for the image-preview library (com.previewlibrary, not served): one page of the
// preview, a PhotoView loaded through the registered image loader.
package com.previewlibrary.view;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.previewlibrary.ZoomMediaLoader;
import com.previewlibrary.loader.IZoomMediaLoader;
import com.previewlibrary.loader.MySimpleTarget;

import java.util.Locale;

import uk.co.senab2.photoview2.PhotoView;

/**
 * Shows a bare PhotoView and loads the "url" argument through the loader registered with
 * ZoomMediaLoader.init, which must run first, taking the GIF path for a .gif ending.
 */
public class BasePhotoFragment extends Fragment {
    protected PhotoView imageView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        imageView = new PhotoView(getContext());
        return imageView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        String url = getArguments().getString("url");
        MySimpleTarget target = new MySimpleTarget() {
            @Override
            public void onResourceReady() {
            }

            @Override
            public void onLoadFailed(Drawable errorDrawable) {
                if (errorDrawable != null) {
                    imageView.setImageDrawable(errorDrawable);
                }
            }
        };
        IZoomMediaLoader loader = ZoomMediaLoader.getInstance().getLoader();
        if (url.toLowerCase(Locale.ROOT).endsWith(".gif")) {
            loader.displayGifImage(this, url, imageView, target);
        } else {
            loader.displayImage(this, url, imageView, target);
        }
    }

    @Override
    public void onStop() {
        ZoomMediaLoader.getInstance().getLoader().onStop(this);
        super.onStop();
    }
}
