/*
 * Downloads one URL with the system DownloadManager into a file with the given name in the app's
 * external Downloads directory, and reports the outcome through the listener. download() builds
 * and enqueues the request, then registers a receiver for download-complete broadcasts. The
 * receiver ignores broadcasts for other download ids. On the matching one it unregisters itself,
 * queries the download's final status and calls onSuccess with the file path or onFailed. A
 * listener must be set before download(), since every path calls it without a null check.
 */
package uni.dcloud.io.uniplugin_richalert;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;

import java.io.File;

/**
 * Desc: 通过系统 DownloadManager 下载文件到应用的外部 Download 目录
 *
 */
public class AndroidDownloadManager {

    private final Context context;
    private final String url;
    private final String name;
    private AndroidDownloadManagerListener listener;
    private DownloadManager downloadManager;
    /**
     * Id returned by enqueue; the receiver uses it to pick its own broadcast out of all
     * download-complete broadcasts.
     */
    private long downloadId;
    private String path;

    public AndroidDownloadManager(Context context, String url, String name) {
        this.context = context;
        this.url = url;
        this.name = name;
    }

    public void setListener(AndroidDownloadManagerListener listener) {
        this.listener = listener;
    }

    public void download() {
        try {
            DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
            File file = new File(context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), name);
            request.setDestinationUri(Uri.fromFile(file));
            path = file.getAbsolutePath();
            downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
            // onPrepare fires before enqueue, so if enqueue throws, onFailed follows an onPrepare.
            listener.onPrepare();
            downloadId = downloadManager.enqueue(request);
        } catch (Exception e) {
            listener.onFailed(e);
            return;
        }
        IntentFilter filter = new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
        // From Android 13 a receiver registered at runtime must declare whether it is exported,
        // and the completion broadcast is sent from outside this app.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(receiver, filter, Context.RECEIVER_EXPORTED);
        } else {
            context.registerReceiver(receiver, filter);
        }
    }

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context receiverContext, Intent intent) {
            // The default of -1 is used when the extra is missing, and it never equals an id from
            // enqueue.
            if (intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1) != downloadId) {
                return;
            }
            context.unregisterReceiver(this);
            // Starts as failed, so a missing row (for example a download removed before
            // completion) is reported as a failure.
            int status = DownloadManager.STATUS_FAILED;
            // try-with-resources accepts a null cursor and simply skips closing it, which is why
            // the null check sits inside.
            try (Cursor cursor = downloadManager.query(new DownloadManager.Query().setFilterById(downloadId))) {
                if (cursor != null && cursor.moveToFirst()) {
                    status = cursor.getInt(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS));
                }
            }
            if (status == DownloadManager.STATUS_SUCCESSFUL) {
                listener.onSuccess(path);
            } else {
                // Any final status other than successful ends here, with the numeric status in the
                // exception message.
                listener.onFailed(new IllegalStateException("download of " + url + " ended with status " + status));
            }
        }
    };
}
