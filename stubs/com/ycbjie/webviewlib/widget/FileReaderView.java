// Replacement for YCWebView's FileReaderView (library not served): a layout view that hands a
// local file to the TBS SDK's real TbsReaderView, which renders it with the X5 core.
package com.ycbjie.webviewlib.widget;

import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.tencent.smtt.sdk.TbsReaderView;

import java.io.File;

/**
 * Fills this layout with one TbsReaderView; show() opens a local file by its extension, using a
 * cache temp folder, and toasts when preOpen rejects it.
 */
public class FileReaderView extends FrameLayout implements TbsReaderView.ReaderCallback {
    private final TbsReaderView readerView;

    public FileReaderView(Context context, AttributeSet attrs) {
        super(context, attrs);
        readerView = new TbsReaderView(context, this);
        addView(readerView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void show(String filePath) {
        String extension = filePath.substring(filePath.lastIndexOf('.') + 1);
        if (readerView.preOpen(extension, false)) {
            File tempDir = new File(getContext().getCacheDir(), "TbsReaderTemp");
            tempDir.mkdirs();
            Bundle bundle = new Bundle();
            bundle.putString(TbsReaderView.KEY_FILE_PATH, filePath);
            bundle.putString(TbsReaderView.KEY_TEMP_PATH, tempDir.getAbsolutePath());
            readerView.openFile(bundle);
        } else {
            Toast.makeText(getContext(), "不支持打开此文件: " + filePath, Toast.LENGTH_SHORT).show();
        }
    }

    public void stop() {
        readerView.onStop();
    }

    @Override
    public void onCallBackAction(Integer actionType, Object args, Object result) {
    }
}
