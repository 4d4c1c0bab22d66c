// Replacement for the image-preview library (com.previewlibrary, not served): an item to preview.
package com.previewlibrary;

public interface IThumbViewInfo {
    String getUrl();
}
