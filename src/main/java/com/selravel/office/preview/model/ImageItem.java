/*
 * Holds one fixed image URL and gives it to the preview library through getUrl.
 */
package com.selravel.office.preview.model;

import com.previewlibrary.IThumbViewInfo;

public class ImageItem implements IThumbViewInfo {
    private final String url;

    public ImageItem(String url) {
        this.url = url;
    }

    @Override
    public String getUrl() {
        return url;
    }
}
