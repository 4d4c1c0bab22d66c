/*
 * Shows a document in a TBS/X5 file reader with a configurable top bar and an optional watermark.
 * onCreate reads its options from Intent extras, works out the local file path, builds the toolbar
 * and status bar, then runs downloadFile on a worker thread. That thread posts 293 or 294 to the
 * main-thread handler; on 293 initTbsAndOpen opens the file at once if the TBS core is ready, or
 * first sets up, downloads and installs it and opens the file from onCoreInitFinished. The stages
 * share one progressDialog, which each showProgressDialog call replaces. On destroy the reader is
 * stopped and the local file may be deleted.
 */
package com.selravel.office;

import android.app.Application;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.android.material.appbar.AppBarLayout;
import com.tencent.smtt.sdk.QbSdk;
import com.tencent.smtt.sdk.TbsDownloader;
import com.tencent.smtt.sdk.TbsListener;
import com.ycbjie.webviewlib.utils.ToastUtils;
import com.ycbjie.slide.LoggerUtils;
import com.ycbjie.webviewlib.view.X5WebView;
import com.ycbjie.webviewlib.widget.FileReaderView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Hosts the document viewer; every option comes from Intent extras read in onCreate, so the fields
 * hold nothing useful before onCreate runs.
 */
public class FileDisplayActivity extends AppCompatActivity {

    private Toolbar toolbar;
    private ProgressDialog progressDialog;
    private TextView titleView;
    private FileReaderView fileReaderView;
    /**
     * Either a remote http(s)/ftp(s) address that is downloaded, or a local path or bare file name
     * that is opened as is.
     */
    private String url;
    /**
     * Only set when the file lives in getFilesDir(); it stays null when url is already a path
     * containing "/".
     */
    private String localFileName;
    /**
     * The path handed to the reader and, when deleteFileOnExit is set, removed in onDestroy.
     */
    private String localFilePath;
    private String title;
    private String topBarBgColor;
    private String topBarTextColor;
    private boolean showBackArrow;
    private boolean showTopBar;
    private boolean autoHideTopBar;
    private String fileType;
    private String fileName;
    private String initTitle;
    private String initBody;
    private String loadingTitle;
    private String loadingBody;
    /**
     * Defaults to isValidUrl(url), so downloaded copies are removed on exit and local files are
     * kept unless the "isDeleteFile" extra says otherwise.
     */
    private boolean deleteFileOnExit;
    /**
     * Compared against the app bar's minimum height and cast to int, so it can only make the bar
     * taller.
     */
    private float topBarHeight;
    private int topBarTextLength;
    private int downloadThreadCount;
    /**
     * Held in milliseconds; onCreate multiplies the seconds from the extra by 1000.
     */
    private int connectTimeout;
    private String waterMarkText;
    private String waterMarkTextSep;
    private int waterMarkFontSize;
    private String waterMarkFontColor;
    private int waterMarkDegree;
    /**
     * Created as a field while the activity is built on the main thread, so downloadFile's
     * messages from the worker thread are handled here on the UI thread.
     */
    Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // 293: download step finished, open the document
            if (msg.what == 293 && !isFinishing()){
                initTbsAndOpen();
            }
            // 294: download failed, the document is not opened
            if (msg.what == 294){
                Toast.makeText(FileDisplayActivity.this, "文档下载失败", Toast.LENGTH_SHORT).show();
            }
        }
    };


    /**
     * 初始化 TBS 和打开文件
     */
    public void initTbsAndOpen() {

        // Fast path: when the TBS core is already initialised the whole setup below is skipped.
        if (QbSdk.isTbsCoreInited()) {
            openDocument();
            return;
        }

        // The TBS setup below needs an Application; the cast on the next lines depends on this
        // check.
        if (!(getApplicationContext() instanceof Application)) {
            throw new UnsupportedOperationException("context must be application...");
        }

        // This dialog is cancelled by onViewInitFinished or by openDocument.
        showProgressDialog(this.initTitle, initBody, true, false);
        Application application = (Application) getApplicationContext();
        HashMap<String, Object> map = new HashMap<>(2);
        // Both flags go to QbSdk.initTbsSettings before the environment is initialised, since that
        // call reads the settings.
        map.put("use_speedy_classloader", true);
        map.put("use_dexloader_service", true);
        QbSdk.initTbsSettings(map);
        QbSdk.setDownloadWithoutWifi(true);

        // The listener is registered before initX5Environment so download and install events from
        // that call are caught.
        setupTbsListener(application);
        //初始化环境
        initX5Environment(application);

        ToastUtils.init(application);
        X5WebView.isLongClick = true;
        LoggerUtils.setIsLog(true);
    }

    private void initX5Environment(Application application) {
        QbSdk.PreInitCallback callback = new QbSdk.PreInitCallback() {
            @Override
            public void onViewInitFinished(boolean x5Loaded) {
                LoggerUtils.i("app onViewInitFinished is " + x5Loaded);
                if (progressDialog != null) {
                    progressDialog.cancel();
                }
                if (!x5Loaded){
                    initX5Environment(application);
                }
            }
            @Override
            public void onCoreInitFinished() {
                LoggerUtils.i("apponCoreInitFinished ");
                openDocument();
            }
        };
        QbSdk.initX5Environment(getApplicationContext(), callback);
    }

    /**
     * 设置监听器
     * QbSdk设置
     */
    public void setupTbsListener(final Application application) {

        QbSdk.setTbsListener(new TbsListener() {

            @Override
            public void onDownloadFinish(int stateCode) {
                // Codes 100 and 0 end the handler with nothing more done; any other code shows the
                // dialog again and restarts the download.
                if (stateCode == 100 || stateCode == 0) {
                    return;
                }
                showProgressDialog(initTitle, initBody, true, false);
                TbsDownloader.startDownload(application);
            }
            @Override
            public void onInstallFinish(int stateCode) {
                // Any install result other than 200 runs initX5Environment again.
                if (stateCode != 200) {
                    initX5Environment(application);
                }
            }
            @Override
            public void onDownloadProgress(int progress) {
                // Download progress from TBS drives the same horizontal 0–100 dialog made by
                // showProgressDialog.
                progressDialog.setProgress(progress);
            }
        });

        // Starts the core download straight away when TbsDownloader reports one is needed, without
        // waiting for a listener event.
        if (TbsDownloader.needDownload(application, TbsDownloader.DOWNLOAD_OVERSEA_TBS)) {
            showProgressDialog(initTitle, initBody, true, false);
            TbsDownloader.startDownload(application);
        }
    }





    /**
     * Cancels any pending dialog, adds the watermark before showing the file so it sits in the
     * reader view, then sets a result carrying the flag, file name and path for the caller.
     */
    public void openDocument() {
        if (progressDialog != null) {
            progressDialog.cancel();
        }
        fileReaderView = findViewById(R.id.documentReaderView);
        addWaterMarkView();
        fileReaderView.show(localFilePath);
        Intent intent = new Intent();
        intent.putExtra("flag",TestModule.EVENT_SEAL_CLOSE_FILE);
        intent.putExtra("fileName",localFileName);
        intent.putExtra("filePath",localFilePath);
        setResult(TestModule.REQUEST_CODE,intent);
    }

    /**
     * 设置返回箭头 要求加入icon
     * make sure add icon
     */
    public void setupBackArrow() {
        // The arrow is tinted with topBarTextColor, or white when unset, using SRC_ATOP so only
        // its drawn pixels change colour.
        Drawable arrow = getResources().getDrawable(R.drawable.left_arrow);
        arrow.setColorFilter(TextUtils.isEmpty(topBarTextColor) ? getResources().getColor(R.color.white) : Color.parseColor(topBarTextColor), PorterDuff.Mode.SRC_ATOP);
        getSupportActionBar().setHomeAsUpIndicator(arrow);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // The toolbar navigation icon and the toolbar_back text share this listener, so both
        // simply finish the activity.
        View.OnClickListener back = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        };
        toolbar.setNavigationOnClickListener(back);
        TextView backText = findViewById(R.id.toolbar_back);
        // Copies titleView's colour, so titleView must be set first; setupToolbar does that before
        // calling this method.
        backText.setTextColor(titleView.getCurrentTextColor());
        backText.setVisibility(View.VISIBLE);
        backText.setOnClickListener(back);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFormat(PixelFormat.TRANSLUCENT);
        // All extras are read before resolveLocalFilePath and the view setup, which both depend on
        // them.
        url = getIntent().getStringExtra("url");
        title = getIntent().getStringExtra("title");
        topBarBgColor = getIntent().getStringExtra("topBarBgColor");
        topBarTextColor = getIntent().getStringExtra("topBarTextColor");
        showBackArrow = getIntent().getBooleanExtra("isBackArrow",true);
        showTopBar = getIntent().getBooleanExtra("isTopBar",true);
        autoHideTopBar = getIntent().getBooleanExtra("topBarAutoHide",false);
        fileType = getIntent().getStringExtra("fileType");
        fileName = getIntent().getStringExtra("fileName");
        initTitle = getIntent().getStringExtra("initTitle");
        initBody = getIntent().getStringExtra("initBody");
        // Empty or missing texts fall back to built-in defaults; the same applies to the download
        // dialog texts below.
        initTitle = TextUtils.isEmpty(initTitle) ? "插件初始化" : initTitle;
        initBody = TextUtils.isEmpty(initBody) ? "加载中..." : initBody;
        loadingTitle = getIntent().getStringExtra("docDownloadTitle");
        loadingBody = getIntent().getStringExtra("docDownloadBody");
        loadingTitle = TextUtils.isEmpty(loadingTitle) ? "加载文档" : loadingTitle;
        loadingBody = TextUtils.isEmpty(loadingBody) ? "请稍后..." : loadingBody;
        deleteFileOnExit = getIntent().getBooleanExtra("isDeleteFile",isValidUrl(url));

        topBarHeight = getIntent().getFloatExtra("topBarHeight",0);
        topBarTextLength = getIntent().getIntExtra("topBarTextLength",12);
        // An explicit 0 is treated like a missing value and replaced by the default; the same
        // pattern is used for thread count, timeout, font size and watermark angle.
        topBarTextLength = topBarTextLength == 0 ? 12 : topBarTextLength;
        downloadThreadCount = getIntent().getIntExtra("downloadThreadCount",3);
        downloadThreadCount = downloadThreadCount == 0 ? 3 : downloadThreadCount;
        connectTimeout = getIntent().getIntExtra("connectTimeout",30);
        // Converts seconds to milliseconds: 0 or missing gives 30000, and 45 gives 45000.
        connectTimeout = connectTimeout == 0 ? 30 * 1000 : connectTimeout * 1000;

        waterMarkText = getIntent().getStringExtra("waterMarkText");
        waterMarkTextSep = getIntent().getStringExtra("waterMarkTextSep");
        waterMarkFontSize = getIntent().getIntExtra("waterMarkFontSize",13);
        waterMarkFontSize = waterMarkFontSize == 0 ? 13 : waterMarkFontSize;
        waterMarkFontColor = getIntent().getStringExtra("waterMarkFontColor");
        waterMarkDegree = getIntent().getIntExtra("waterMarkDegree",-30);
        waterMarkDegree = waterMarkDegree == 0 ? -30 : waterMarkDegree;

        resolveLocalFilePath();
        // setContentView must precede adjustAppBarHeight and setupToolbar, which look up views
        // from this layout.
        setContentView(R.layout.activity_file_display);
        adjustAppBarHeight();
        setupToolbar();
        setupStatusBar();
        showProgressDialog(loadingTitle, loadingBody, true, false);
        // The download runs off the main thread; its result reaches the activity only through
        // handler messages.
        new Thread(new Runnable() {
            @Override
            public void run() {
                downloadFile();
            }
        }).start();
    }

    private void resolveLocalFilePath() {
        // For a URL ending in /report: no type or name gives "report", fileType "pdf" gives
        // "report.pdf", fileName "a" gives "a", and both give "a.pdf"; the file is then placed in
        // getFilesDir().
        if (isValidUrl(url)){
            if (TextUtils.isEmpty(fileType) && TextUtils.isEmpty(fileName)){
                localFileName = url.substring(url.lastIndexOf("/") + 1);
            }else if (!TextUtils.isEmpty(fileType) && TextUtils.isEmpty(fileName)){
                localFileName = url.substring(url.lastIndexOf("/") + 1) + "." + fileType;
            }else if (TextUtils.isEmpty(fileType) && !TextUtils.isEmpty(fileName)){
                localFileName = fileName;
            }else {
                localFileName = fileName + "." + fileType;
            }
            localFilePath = getFilesDir().getAbsolutePath() + File.separator + localFileName;
        }else if (!TextUtils.isEmpty(url) && url.contains("/")){
            localFilePath = url;
        }else {
            // A bare name is looked up in getFilesDir(); a null url reaches this branch too, since
            // isValidUrl rejects it.
            localFileName = url;
            localFilePath = getFilesDir().getAbsolutePath() + File.separator + localFileName;
        }
    }



    private void adjustAppBarHeight() {
        AppBarLayout appBarLayout = findViewById(R.id.appbar);
        LinearLayout.LayoutParams appBarLayoutParams = (LinearLayout.LayoutParams) appBarLayout.getLayoutParams();
        int currentHeight = appBarLayout.getMinimumHeight();

        // With the default 0 this never fires, so the layout's own height is kept.
        if (topBarHeight > currentHeight){
            appBarLayoutParams.height = (int) topBarHeight;
        }
    }

    private void setupToolbar() {
        toolbar = findViewById(R.id.toolbar);
        // A non-empty colour string must be in a form Color.parseColor accepts, such as "#RRGGBB".
        toolbar.setBackgroundColor(TextUtils.isEmpty(topBarBgColor) ? getResources().getColor(R.color.colorPrimaryDark) : Color.parseColor(topBarBgColor));
        // Replaces the toolbar's layout params with full width and height and weight 1 so the
        // centred title spans the bar.
        AppBarLayout.LayoutParams titleParams = new AppBarLayout.LayoutParams(
                AppBarLayout.LayoutParams.MATCH_PARENT,
                AppBarLayout.LayoutParams.MATCH_PARENT, 1.0f);
        titleParams.gravity = Gravity.CENTER;
        toolbar.setLayoutParams(titleParams);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        titleView = findViewById(R.id.toolbar_title);
        // Titles longer than topBarTextLength are cut: with the default 12, a 15-character title
        // shows its first 12 characters plus "...".
        titleView.setText(TextUtils.isEmpty(title) ? getResources().getString(R.string.app_name) : (title.length() > topBarTextLength ? title.substring(0,topBarTextLength) + "..." : title));
        titleView.setTextColor(TextUtils.isEmpty(topBarTextColor) ? getResources().getColor(R.color.white) : Color.parseColor(topBarTextColor));

        if (showBackArrow) setupBackArrow();
        // Hiding with GONE removes the toolbar from layout; dispatchTouchEvent may bring it back
        // when auto-hide is on.
        if (!showTopBar) toolbar.setVisibility(View.GONE);
    }

    /**
     * 设置沉浸式状态栏
     */
    private void setupStatusBar() {
        // 5.0 以上 同时设处于全屏显示  和 不遮档statusBar
        int version = Build.VERSION.SDK_INT;
        if (version >= 19) {
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            if (version >= 21) {
                // On API 21 and up the translucent flag set above is cleared again unless the
                // device reports EmotionUI_3.1, where it is kept.
                if (!isEmotionUi()) window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
                window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
                window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                // Colour 0 is fully transparent, letting content drawn under the status bar show
                // through.
                window.setStatusBarColor(0);
            }
        }
        // Runs on every API level so the window never starts in full-screen mode.
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    private static String getEmuiVersion() {
        Class<?> classType = null;
        try {
            // SystemProperties is not public API, so it is reached by reflection; any failure
            // falls through to the empty result below.
            classType = Class.forName("android.os.SystemProperties");
            Method getMethod = classType.getDeclaredMethod("get", String.class);
            return (String) getMethod.invoke(classType, "ro.build.version.emui");
        } catch (Exception e) {
        }
        return "";
    }

    private static boolean isEmotionUi() {
        // Only an exact match of the whole version string counts, so other EMUI versions return
        // false.
        if ("EmotionUI_3.1".equals(getEmuiVersion())) return true;
        return false;
    }

    static boolean isValidUrl(String url) {
        // Null and empty input are rejected before the regex so trim() is never called on null.
        if (url == null || "".equals(url)) return false;
        // Accepts http, https, ftp or ftps followed by "://" and a host that starts and ends with
        // a letter or digit; matches() requires the whole trimmed string to fit, so a local path
        // such as /sdcard/a.pdf fails.
        String matchStr = "(ht|f)tp(s?)\\:\\/\\/[0-9a-zA-Z]([-.\\w]*[0-9a-zA-Z])*(:(0-9)*)*(\\/?)([a-zA-Z0-9\\-\\.\\?\\,\\'\\/\\\\&%\\+\\$#_=~;:@!*()]*)?";
        return Pattern.compile(matchStr).matcher(url.trim()).matches();
    }

    private void addWaterMarkView(){
        if (!TextUtils.isEmpty(waterMarkText)){
            TextView textView = new TextView(this);
            // The separator defaults to a newline and is quoted so it splits literally: "A|B" with
            // separator "|" gives two lines, A and B.
            String waterMarkSep = TextUtils.isEmpty(waterMarkTextSep) ? "\n" : waterMarkTextSep;
            String[] splitsText = waterMarkText.split(Pattern.quote(waterMarkSep));
            List<String> texts = Arrays.asList(splitsText);
            // The watermark is drawn as the background of a full-size TextView laid over the
            // reader, not into the document.
            WatermarkDrawable drawable = new WatermarkDrawable(this, texts, waterMarkDegree, waterMarkFontSize, waterMarkFontColor);
            textView.setBackground(drawable);
            fileReaderView.addView(textView,
                    new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                            LinearLayout.LayoutParams.MATCH_PARENT));
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        if (this.showTopBar && this.autoHideTopBar) {
            // Multi-touch gestures are passed on without affecting the toolbar.
            if (event.getPointerCount() > 1) return super.dispatchTouchEvent(event);
            float degrees = event.getOrientation();
            long timeDifference = event.getEventTime() - event.getDownTime();
            float pressure = event.getPressure();
            int action = event.getAction();
            // Only a single-finger release pressed harder than 1.2 and held between 100 and 350 ms
            // toggles the bar; positive orientation shows it, anything else hides it.
            if (action == MotionEvent.ACTION_UP && pressure > 1.2 && timeDifference > 100 && timeDifference < 350) {
                toolbar.setVisibility(degrees > 0 ? View.VISIBLE : View.GONE);
            }
        }
        // The event is always passed on, so the reader still gets every touch.
        return super.dispatchTouchEvent(event);
    }

    /**
     * show progress dialog
     */
    void showProgressDialog(String title, String message, boolean horizontal, boolean cancelable) {
        // Any existing dialog is dismissed first, so at most one is on screen and progressDialog
        // always refers to the newest.
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
        if (horizontal) {
            this.progressDialog = new ProgressDialog(FileDisplayActivity.this);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            progressDialog.setTitle(title);
            progressDialog.setMessage(message);
            progressDialog.setProgress(0);
            // Progress is a percentage, matching the 0–100 values from TBS and from downloadFile.
            progressDialog.setMax(100);
            progressDialog.setCancelable(cancelable);
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.show();
        } else {
            // The non-horizontal form is a spinner that cannot be cancelled by the user.
            progressDialog = ProgressDialog.show(FileDisplayActivity.this, title, message, false, false);
        }
    }

    private void downloadFile(){
        InputStream is = null;
        FileOutputStream fos = null;
        HttpURLConnection connection = null;
        boolean failed = false;
        try {
            // Anything that is not a remote URL skips the download, leaves failed false and so
            // still posts 293, opening the local file.
            if (isValidUrl(url)){
                URL fileUrl = new URL(url);
                is = fileUrl.openStream();
                // Writes into getFilesDir() under localFileName, the same place
                // resolveLocalFilePath pointed localFilePath to.
                fos = openFileOutput(localFileName,Context.MODE_PRIVATE);
                long downloadedLength = 0;
                long contentLength = 0;
                try {
                    // A second connection is opened to apply the timeouts and read the content
                    // length used for progress; the bytes themselves come from the stream opened
                    // above.
                    connection = (HttpURLConnection) fileUrl.openConnection();
                    connection.setConnectTimeout(connectTimeout);
                    connection.setReadTimeout(120 * 1000);
                    connection.setRequestMethod("GET");
                    connection.connect();
                    contentLength = connection.getContentLength();
                    byte[] temp = new byte[1024];
                    int len = 0;
                    while ((len = is.read(temp)) != -1) {
                        fos.write(temp, 0, len);
                        downloadedLength += len;
                        // Percent of bytes read so far: 512 of 2048 bytes gives 25.
                        int progress = (int) ((downloadedLength * 1.0f) / contentLength * 100);
                        progressDialog.setProgress(progress);
                    }
                    fos.flush();
                } catch (Exception e) {
                    e.printStackTrace();
                    failed = true;
                }
            }
        } catch (Exception e){
            e.printStackTrace();
            failed = true;
        } finally {
            // Closing errors are only printed and do not mark the download as failed.
            try {
                if (is != null) is.close();
                if (fos != null) fos.close();
            } catch (Exception e){
                e.printStackTrace();
            }
            if (connection != null) {
                connection.disconnect();
            }
            // The dialog is cancelled if present, and the handler is told of success or failure in
            // either case.
            if (progressDialog != null){
                progressDialog.cancel();
                handler.sendEmptyMessage(failed ? 294 : 293);
            }else {
                handler.sendEmptyMessage(failed ? 294 : 293);
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The reader is stopped before the file it shows may be deleted.
        if (fileReaderView != null) fileReaderView.stop();
        if (deleteFileOnExit) FileUtils.deleteFile(localFilePath);
    }
}
