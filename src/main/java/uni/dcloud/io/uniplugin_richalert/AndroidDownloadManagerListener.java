/*
 * Download lifecycle callbacks: preparation, success with a file path, or failure with its cause.
 */
package uni.dcloud.io.uniplugin_richalert;

/**
 * Desc: DownLoad
 *
 */
public interface AndroidDownloadManagerListener {
    void onPrepare();

    void onSuccess(String path);

    void onFailed(Throwable e);
}
