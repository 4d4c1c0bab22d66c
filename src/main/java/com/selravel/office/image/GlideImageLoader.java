/*
 * Adapts the preview library's media loader interface to Glide. GIFs load straight into the
 * ImageView, while a listener reports failure or success to the library's MySimpleTarget. Still
 * images are decoded as bitmaps into a custom target, which notifies the MySimpleTarget and then
 * sets the bitmap on the view itself. Requests are bound to the fragment, and onStop and
 * clearMemory pass through to Glide's request manager and memory cache.
 */
package com.selravel.office.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.load.resource.gif.GifDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.target.Target;
import com.bumptech.glide.request.transition.Transition;
import com.previewlibrary.loader.IZoomMediaLoader;
import com.previewlibrary.loader.MySimpleTarget;
import com.selravel.office.R;

public class GlideImageLoader implements IZoomMediaLoader {


    @Override
    public void displayGifImage(@NonNull Fragment fragment, @NonNull String url, @NonNull ImageView imageView, @NonNull MySimpleTarget simpleTarget) {
        Glide.with(fragment)
                .asGif()
                .load(url)
                .listener(new RequestListener<GifDrawable>() {
                    @Override
                    public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<GifDrawable> target,
                                                boolean isFirstResource) {
                        // The Glide exception is not passed on, and the target receives a null
                        // drawable.
                        simpleTarget.onLoadFailed(null);
                        // Returning false in both callbacks lets Glide carry on with its normal
                        // handling, so the result is still applied to imageView.
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(GifDrawable resource, Object model, Target<GifDrawable> target,
                                                   DataSource dataSource, boolean isFirstResource) {
                        simpleTarget.onResourceReady();
                        return false;
                    }
                })
                .into(imageView);
    }

    @Override
    public void displayImage(@NonNull final Fragment fragment, @NonNull String url, @NonNull final ImageView imageView, @NonNull final MySimpleTarget target) {
        RequestBuilder<Bitmap> requestBuilder = Glide.with(fragment)
                .asBitmap()
                .load(url)
                .error(R.drawable.ic_default_image);

        requestBuilder
                .fitCenter()
                .into(new CustomTarget<Bitmap>() {
                    @Override
                    public void onLoadFailed(@Nullable Drawable errorDrawable) {
                        // errorDrawable here is ic_default_image from error() above, and it is
                        // handed to the preview library to show.
                        target.onLoadFailed(errorDrawable);
                        super.onLoadFailed(errorDrawable);
                    }

                    @Override
                    public void onLoadCleared(@Nullable Drawable placeholder) {
                    }

                    @Override
                    public void onResourceReady(@NonNull Bitmap resource, @Nullable Transition<? super Bitmap> transition) {

                        // The library is told the load succeeded before the bitmap is set on
                        // imageView.
                        target.onResourceReady();
                        imageView.setImageBitmap(resource);
                    }


                });

    }


    @Override
    public void onStop(@NonNull Fragment fragment) {
        // Pauses this fragment's running requests through its Glide request manager.
        Glide.with(fragment)
                .onStop();
    }

    @Override
    public void clearMemory(@NonNull Context context) {
        // Clears Glide's in-memory cache for the whole application, not only for this fragment.
        Glide.get(context)
                .clearMemory();
    }

}
