/*
 * Opens a video URL in the TBS video player, first bringing up the X5 core when it is not ready
 * yet. The constructor reads its settings from the JSON and calls init right away. When the core
 * is already initialized the video opens at once. Otherwise init shows a progress dialog,
 * registers download and install listeners and starts core initialization, and the core-finished
 * callback then opens the video. The one progressDialog field is shared by every path:
 * showProgress replaces it, while openVideo and the view-init callback cancel it. A failed
 * download, install or view load starts that step again.
 */
package com.selravel.office.browser;

import android.app.Application;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import com.alibaba.fastjson.JSONObject;
import com.tencent.smtt.sdk.QbSdk;
import com.tencent.smtt.sdk.TbsDownloader;
import com.tencent.smtt.sdk.TbsListener;
import com.tencent.smtt.sdk.TbsVideo;
import com.ycbjie.webviewlib.utils.ToastUtils;
import com.ycbjie.slide.LoggerUtils;
import com.ycbjie.webviewlib.view.X5WebView;

import java.util.HashMap;

public class X5VideoLauncher{
    private Context context;
    private String title;
    private String body;
    private String videoUrl;
    private ProgressDialog progressDialog;


    public X5VideoLauncher(Context context, JSONObject json) {
        this.context=context;
        this.title = json.getString("initTitle");
        this.body = json.getString("initBody");
        // Missing or empty JSON values fall back to default dialog texts, since TextUtils.isEmpty
        // treats null as empty; videoUrl gets no default.
        this.title=TextUtils.isEmpty(title)?"插件初始化":title;
        this.body=TextUtils.isEmpty(body)?"加载中...":body;
        this.videoUrl=json.getString("videoUrl");
        // The whole launch runs from the constructor, so creating an instance is enough to start
        // it.
        init();
    }

    private void initX5Environment(Application application) {

        QbSdk.PreInitCallback callback = new QbSdk.PreInitCallback() {
            @Override
            public void onCoreInitFinished() {
                LoggerUtils.i("apponCoreInitFinished ");
                // On the initializing path, playback starts only when the core reports it is
                // ready.
                openVideo();
            }

            /**
             * true-X5内核加载成功，否则重新初始化
             */
            @Override
            public void onViewInitFinished(boolean x5Loaded) {
                LoggerUtils.i("app onViewInitFinished is " + x5Loaded);
                if (progressDialog != null) {
                    progressDialog.cancel();
                }
                // A false result requests initialization again with a fresh callback, and there is
                // no retry count, so this repeats for each false result.
                if (!x5Loaded){
                    initX5Environment(application);
                }


            }
        };
        // This call uses the application context, so the application argument is only passed on to
        // the retry above.
        QbSdk.initX5Environment(context.getApplicationContext(), callback);
    }


    public void openVideo(){
        if (progressDialog != null) {
            progressDialog.cancel();
        }
        Bundle extras = new Bundle();
        // These extras are handed unchanged to TbsVideo.openVideo together with the stored
        // videoUrl.
        extras.putInt("screenMode", 102);
        TbsVideo.openVideo(context, videoUrl, extras);
    }

    public void setupTbsListener(Application application) {
        QbSdk.setTbsListener(new TbsListener() {

            /**
             * @param stateCode 100和0以外均视为失败，失败时重新下载
             */
            @Override
            public void onDownloadFinish(int stateCode) {
                // Only 100 and 0 count as success; any other code, e.g. 110, shows a fresh dialog
                // at 0% and starts the download over.
                if (stateCode != 100 && stateCode != 0) {
                    showProgress(title, body, true, false);
                    TbsDownloader.startDownload(application);
                }

            }

            @Override
            public void onInstallFinish(int stateCode) {
                // Any install result other than 200 runs core initialization again.
                if (stateCode != 200) {
                    initX5Environment(application);
                }
            }

            @Override
            public void onDownloadProgress(int progress) {
                progressDialog.setProgress(progress);
            }
        });
        // A download starts here only when the SDK reports that a core is needed; otherwise the
        // listener just waits for events.
        if (TbsDownloader.needDownload(application, TbsDownloader.DOWNLOAD_OVERSEA_TBS)) {
            showProgress(title, body, true, false);
            TbsDownloader.startDownload(application);
        }

    }

    void showProgress(String title, String body, boolean determinate, boolean cancelable) {
        // The earlier dialog is dismissed first so that only one is on screen and the field always
        // refers to the visible one.
        if (progressDialog != null) {
            progressDialog.dismiss();
        }

        if (determinate) {
            progressDialog = new ProgressDialog(context);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            progressDialog.setTitle(title);
            progressDialog.setMessage(body);
            progressDialog.setProgress(0);
            progressDialog.setMax(100);
            progressDialog.setCancelable(cancelable);
            progressDialog.show();
        } else {
            // In this branch the dialog is a spinner that is always cancelable, whatever the
            // cancelable argument says.
            progressDialog = ProgressDialog.show(context, title, body, false, true);
        }
    }

    public void init() {

        if (QbSdk.isTbsCoreInited()) {
            openVideo();
        } else {
            // The caller's context must lead to an Application, because the SDK listener and
            // download calls need it.
            if (!(context.getApplicationContext() instanceof Application)) {
                throw new UnsupportedOperationException("context must be application...");
            }
            showProgress(title, body, true, false);

            //初始化X5内核
            Application application = (Application) context.getApplicationContext();
            HashMap<String, Object> initSetting = new HashMap<>(2);
            initSetting.put("use_speedy_classloader", true);
            initSetting.put("use_dexloader_service", true);
            QbSdk.initTbsSettings(initSetting);
            // 允许非wifi情况下下载X5内核
            QbSdk.setDownloadWithoutWifi(true);
            // 设置X5数据监听和必要的一些监听动作
            setupTbsListener(application);
            // 初始化x5内核
            initX5Environment(application);
            // The toast setup, long-press flag and logging switch run only on the initializing
            // path; when the core was already ready, none of them runs here.
            ToastUtils.init(application);
            X5WebView.isLongClick=true;
            LoggerUtils.setIsLog(true);
        }
    }
}
