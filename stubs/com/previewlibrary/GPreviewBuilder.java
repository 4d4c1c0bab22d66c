// Replacement for the image-preview library (com.previewlibrary, not served): collects what the
// preview shows and starts GPreviewActivity with it.
package com.previewlibrary;

import android.app.Activity;
import android.content.Intent;

import com.previewlibrary.view.BasePhotoFragment;

import java.util.ArrayList;
import java.util.List;

public final class GPreviewBuilder {
    public enum IndicatorType { Dot, Number }

    private final Activity activity;
    private final Intent intent;

    private GPreviewBuilder(Activity activity) {
        this.activity = activity;
        this.intent = new Intent(activity, GPreviewActivity.class);
    }

    public static GPreviewBuilder from(Activity activity) {
        return new GPreviewBuilder(activity);
    }

    public GPreviewBuilder setData(List<? extends IThumbViewInfo> items) {
        // Only each item's URL is kept, as a string list; the library passes the items themselves
        // as parcelables.
        ArrayList<String> urls = new ArrayList<>();
        for (IThumbViewInfo item : items) {
            urls.add(item.getUrl());
        }
        intent.putStringArrayListExtra(GPreviewActivity.URLS, urls);
        return this;
    }

    public GPreviewBuilder setCurrentIndex(int index) {
        intent.putExtra(GPreviewActivity.INDEX, index);
        return this;
    }

    public GPreviewBuilder setType(IndicatorType type) {
        intent.putExtra(GPreviewActivity.TYPE, type);
        return this;
    }

    public GPreviewBuilder setUserFragment(Class<? extends BasePhotoFragment> fragmentClass) {
        intent.putExtra(GPreviewActivity.FRAGMENT, fragmentClass);
        return this;
    }

    public void start() {
        activity.startActivity(intent);
    }
}
