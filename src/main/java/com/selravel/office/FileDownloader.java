/*
 * Downloads a document described by a JSON options object into the app's private files directory
 * while a horizontal progress dialog is shown, then opens it in the QbSdk file reader. The
 * constructor reads the options, resolves the local path, shows the dialog and runs download() on
 * a new thread. download() posts one message to the handler, and on success the handler calls
 * initAndOpen(). initAndOpen() opens the file at once if the TBS core is initialized; otherwise it
 * sets up the X5 environment and opens the file from the init callback. Every step shares the
 * progressDialog field, which showProgress() replaces each time it runs.
 */
package com.selravel.office;

import android.app.Application;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.widget.Toast;

import com.alibaba.fastjson.JSONObject;
import com.tencent.smtt.sdk.QbSdk;
import com.tencent.smtt.sdk.TbsDownloader;
import com.tencent.smtt.sdk.TbsListener;
import com.tencent.smtt.sdk.ValueCallback;
import com.ycbjie.webviewlib.utils.ToastUtils;
import com.ycbjie.slide.LoggerUtils;
import com.ycbjie.webviewlib.view.X5WebView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;

public class FileDownloader {

    /**
     * When FileDisplayActivity.isValidUrl accepts it, this is downloaded; otherwise it is treated
     * as a local path or a file name (see resolveLocalPath).
     */
    private String url;
    /**
     * Name under getFilesDir() used by openFileOutput; stays null when url is a local path
     * containing a slash.
     */
    private String localFileName;
    /**
     * Absolute path given to the reader and deleted after the reader closes when deleteFile is
     * true.
     */
    private String localFilePath;
    private String fileType;
    private String fileName;
    private String topBarBgColor;
    private String initTitle;
    private String initBody;
    /**
     * May be null when the option is absent; openWithReader treats null as false.
     */
    private Boolean deleteFile;
    private Integer downloadThreadCount;
    /**
     * Held in milliseconds: the option is in seconds, so 10 becomes 10000, and a missing or 0
     * value gives 30000.
     */
    private Integer connectTimeout;

    private Context context;
    private ProgressDialog progressDialog;

    /**
     * Creating the object starts the whole download-and-open flow; field initializers, including
     * handler, run before this body, so handler exists before the thread starts.
     */
    public FileDownloader(Context context, JSONObject jsonObject) {
        this.context = context;

        url = jsonObject.getString("url");
        String title = jsonObject.getString("title");
        topBarBgColor = jsonObject.getString("topBarBgColor");
        String topBarTextColor = jsonObject.getString("topBarTextColor");
        Boolean isBackArrow = jsonObject.getBoolean("isBackArrow");
        fileType = jsonObject.getString("fileType");
        fileName = jsonObject.getString("fileName");
        initTitle = jsonObject.getString("initTitle");
        initBody = jsonObject.getString("initBody");
        // A null or empty option becomes "", so the dialog title and message are never null.
        initTitle = TextUtils.isEmpty(initTitle) ? "" : initTitle;
        initBody = TextUtils.isEmpty(initBody) ? "" : initBody;
        deleteFile = jsonObject.getBoolean("isDeleteFile");
        downloadThreadCount = jsonObject.getInteger("downloadThreadCount");
        // A missing or 0 option falls back to 3.
        if (downloadThreadCount == null || downloadThreadCount == 0) {
            downloadThreadCount = 3;
        }
        connectTimeout = jsonObject.getInteger("connectTimeout");
        if (connectTimeout == null || connectTimeout == 0) {
            connectTimeout = 30 * 1000;
        } else {
            connectTimeout = connectTimeout * 1000;
        }

        // Must run before the thread starts, because download() writes to localFileName.
        resolveLocalPath();
        // Shown before the worker starts so download() always finds a dialog to update.
        showProgress("", "", true, false);
        new Thread(new Runnable() {
            @Override
            public void run() {
                download();
            }
        }).start();
    }

    /**
     * A Handler built without a Looper binds to the thread that creates this object, so messages
     * posted from the download thread run initAndOpen and the Toast there.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // 开启程序
            if (msg.what == 293) {
                initAndOpen();
            }
            // 下载失败，不打开文件
            if (msg.what == 294) {
                Toast.makeText(context, "文档下载失败", Toast.LENGTH_SHORT).show();
            }
        }
    };

    /**
     * Runs on the worker thread. failed becomes true only when an exception is thrown, and the
     * finally block always closes the streams, cancels the dialog and posts exactly one message.
     */
    private void download() {
        HttpURLConnection conn = null;
        InputStream inputStream = null;
        FileOutputStream fos = null;
        boolean failed = false;
        try {
            // For a non-URL the body is skipped, failed stays false and the success message is
            // still sent.
            if (FileDisplayActivity.isValidUrl(url)) {
                URL fileUrl = new URL(url);

                //打开一个针对URL的输入流
                inputStream = fileUrl.openStream();
                //打开一个针对文件的输出流
                fos = context.openFileOutput(localFileName, Context.MODE_PRIVATE);

                // 下载
                conn = (HttpURLConnection) fileUrl.openConnection();
                // 获取总长度
                conn.setConnectTimeout(connectTimeout);
                conn.setReadTimeout(120000);
                conn.setRequestMethod("GET");
                conn.connect();
                // Used only for the percentage; it is -1 when the server sends no length.
                long fileLength = conn.getContentLength();
                //定义数据读取的缓冲区
                long bytesCopied = 0;
                byte[] buffer = new byte[1024];
                int length = 0;
                while ((length = inputStream.read(buffer)) != -1) {
                    fos.write(buffer, 0, length);
                    bytesCopied += length;

                    // Example: 512000 of 1024000 bytes gives ratio 0.5 and percent 50, within the
                    // dialog's max of 100.
                    float ratio = bytesCopied * 1.0f / fileLength;
                    int percent = (int)(ratio * 100);
                    progressDialog.setProgress(percent);
                }
                fos.flush();
            }
        } catch (Exception e) {
            e.printStackTrace();
            failed = true;
        } finally {
            try {
                if (inputStream != null) {
                    inputStream.close();
                }
                if (fos != null) {
                    fos.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (conn != null) {
                conn.disconnect();
            }
            // The dialog is cancelled before the message so it does not stay over the reader; both
            // branches post the same message.
            if (progressDialog != null) {
                progressDialog.cancel();
                handler.sendEmptyMessage(failed ? 294 : 293);
            } else {
                handler.sendEmptyMessage(failed ? 294 : 293);
            }
        }
    }

    /**
     * Example: a url ending in /a/report with fileType "pdf" and no fileName gives "report.pdf";
     * with fileName "plan" and fileType "docx" it gives "plan.docx".
     */
    private void resolveLocalPath() {
        if (FileDisplayActivity.isValidUrl(url)) {
            if (TextUtils.isEmpty(fileType) && TextUtils.isEmpty(fileName)) {
                localFileName = url.substring(url.lastIndexOf("/") + 1);
            } else if (!TextUtils.isEmpty(fileType) && TextUtils.isEmpty(fileName)) {
                localFileName = url.substring(url.lastIndexOf("/") + 1) + "." + fileType;
            } else if (TextUtils.isEmpty(fileType) && !TextUtils.isEmpty(fileName)) {
                localFileName = fileName;
            } else {
                localFileName = fileName + "." + fileType;
            }
            localFilePath = context.getFilesDir().getAbsolutePath() + File.separator + localFileName;
        } else {
            // A non-URL containing a slash is used as a full path as it is; anything else is taken
            // as a file name inside the files directory.
            if (!TextUtils.isEmpty(url) && url.contains("/")) {
                localFilePath = url;
            } else {
                localFileName = url;
                localFilePath = context.getFilesDir().getAbsolutePath() + File.separator + localFileName;
            }
        }
    }

    /**
     * Called from initAndOpen with the Application. The listener forwards core download progress
     * to whichever dialog is current at that moment.
     */
    public void prepareX5(Context context) {
        QbSdk.setTbsListener(new TbsListener() {
            @Override
            public void onDownloadFinish(int stateCode) {
            }

            @Override
            public void onInstallFinish(int stateCode) {
            }

            @Override
            public void onDownloadProgress(int progress) {
                progressDialog.setProgress(progress);
            }
        });

        // showProgress here replaces the spinner that initAndOpen has just shown, so the listener
        // updates a horizontal bar.
        if (TbsDownloader.needDownload(context, TbsDownloader.DOWNLOAD_OVERSEA_TBS)) {
            showProgress(initTitle, initBody, true, false);
            TbsDownloader.startDownload(context);
        }
    }

    /**
     *
     * @param title 标题
     * @param message 内容
     * @param isHorizontal 是否水平进度条
     * @param cancelable 是否点击外部消失
     */
    void showProgress(String title, String message, boolean isHorizontal, boolean cancelable) {

        // Dismissing the old dialog first keeps one dialog on screen, and the field always refers
        // to the newest one.
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
        if (isHorizontal) {
            progressDialog = new ProgressDialog(context);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            progressDialog.setTitle(title);
            progressDialog.setMessage(message);
            progressDialog.setProgress(0);
            progressDialog.setMax(100);
            progressDialog.setCancelable(cancelable);
            progressDialog.show();
        } else {
            // Spinner-style dialog built by the platform helper.
            progressDialog = ProgressDialog.show(context, title, message, false, true);
        }
    }

    /**
     * After the reader reports "fileReaderClosed", the file is deleted if deleteFile is true; this
     * includes a local path that the caller supplied.
     */
    public void openWithReader() {
        ValueCallback<String> callback = new ValueCallback<String>() {
            @Override
            public void onReceiveValue(String s) {
                LoggerUtils.i("openFileReader callback: " + s);
                if ("fileReaderClosed".equals(s)) {
                    if (deleteFile != null && deleteFile) {
                        FileUtils.deleteFile(localFilePath);
                    }
                }
            }
        };
        // Capacity 2 matches the two entries put below.
        HashMap<String,String> params= new HashMap<>(2);
        //标题栏的背颜色
        params.put("style","1");
        params.put("topBarBgColor", this.topBarBgColor);
        //文件存储的地方
        QbSdk.openFileReader(context, localFilePath,params,callback);
    }

    /**
     * 初始化文档解析
     */
    public void initAndOpen() {

        // With the core ready the reader opens at once, with no dialog shown.
        if (QbSdk.isTbsCoreInited()) {
            openWithReader();
        } else {
            //进行检查的显示
            if (context.getApplicationContext() instanceof Application) {
                showProgress(initTitle, initBody, false, false);

                Application app = (Application) context.getApplicationContext();
                //首次使用加快进程
                HashMap<String, Object> settings = new HashMap<>(2);
                settings.put("use_speedy_classloader", true);
                settings.put("use_dexloader_service", true);
                // These settings are passed before initX5Environment is called.
                QbSdk.initTbsSettings(settings);
                // Lets the core download over mobile data.
                QbSdk.setDownloadWithoutWifi(true);
                prepareX5(app);

                QbSdk.PreInitCallback callback = new QbSdk.PreInitCallback() {
                    @Override
                    public void onCoreInitFinished() {
                        LoggerUtils.i("apponCoreInitFinished ");
                        //在这里调用
                        if (progressDialog != null) {
                            progressDialog.cancel();
                        }
                        openWithReader();
                    }
                    @Override
                    public void onViewInitFinished(boolean x5Loaded) {
                        //加载内核是否成功
                        LoggerUtils.i("app onViewInitFinished is " + x5Loaded);
                    }
                };
                QbSdk.initX5Environment(context.getApplicationContext(), callback);
                //初始化ToastUtil
                ToastUtils.init(app);

                //全局参数设置
                //x5WebView长按监听
                X5WebView.isLongClick = true;
                //日志是否显示
                LoggerUtils.setIsLog(true);
            } else {
                throw new UnsupportedOperationException("context must be application...");
            }
        }
    }
}
