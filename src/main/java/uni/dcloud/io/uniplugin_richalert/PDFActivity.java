/*
 * Activity that downloads a PDF from a URL passed in its launch intent and displays it. onCreate
 * binds the views, shows the loading panel, then requests storage and internet permissions. When
 * they are granted, AndroidDownloadManager saves the file under a timestamp name. Its listener
 * either reveals the PDF view and loads the file into it, or shows the error panel. Tapping the
 * error panel repeats the permission request and download, and the back icon closes the screen.
 */
package uni.dcloud.io.uniplugin_richalert;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.github.barteksc.pdfviewer.PDFView;
import com.tbruyelle.rxpermissions2.RxPermissions;

import io.reactivex.functions.Consumer;

import java.io.File;

/**
 * Desc: PDF
 *
 */
public class PDFActivity extends Activity implements View.OnClickListener {

    private PDFView pdfView;
    private RelativeLayout rlLoading;
    private RelativeLayout rlError;
    private ImageView ivBack;

    /**
     * The URL travels as the "pdfUrl" extra, which getPdfUrl reads back, so both keys must stay
     * identical.
     */
    public static void start(Activity activity, String pdfUrl) {
        Intent intent = new Intent(activity, PDFActivity.class);
        intent.putExtra("pdfUrl", pdfUrl);
        activity.startActivity(intent);
    }

    /**
     * Returns null when the activity was started without the extra.
     */
    private String getPdfUrl() {
        return getIntent().getStringExtra("pdfUrl");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pdf);
        // initView must run first because showLoading and the other state methods dereference the
        // view fields it assigns.
        initView();
        showLoading();
        checkPermissions();
    }

    private void checkPermissions() {
        RxPermissions rxPermissions = new RxPermissions(this);
        // The three permissions are requested together, and the consumer receives one combined
        // Boolean for the whole set.
        rxPermissions.request(android.Manifest.permission.READ_EXTERNAL_STORAGE,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE, android.Manifest.permission.INTERNET)
                .subscribe(new Consumer<Boolean>() {
                    @Override
                    public void accept(Boolean granted) throws Exception {
                        if (granted) {
                            downloadFile(getPdfUrl());
                        } else {
                            // The error panel is clickable, so from here the user can retry
                            // through onClick.
                            showError();
                        }
                    }
                });
    }

    private void downloadFile(String url) {
        // Each call builds a new manager with a fresh timestamp file name, so a retry does not
        // reuse the earlier name.
        AndroidDownloadManager manager = new AndroidDownloadManager(PDFActivity.this, url, getFileName());
        manager.setListener(new AndroidDownloadManagerListener() {
            @Override
            public void onPrepare() {
                Log.d("devlog", "onPrepare");
            }

            @Override
            public void onSuccess(String path) {
                Log.d("devlog", "onSuccess" + " >>>>" + path);
                // The PDF view is made visible before the file is handed to it, and the loading
                // panel is hidden.
                showContent();
                initPdfView(new File(path));
            }

            @Override
            public void onFailed(Throwable e) {
                Log.e("devlog", "onFailed", e);
                showError();
            }
        });
        // The download starts only after the listener is attached, so its callbacks reach this
        // activity.
        manager.download();
    }

    private void initView() {
        pdfView = findViewById(R.id.pdfView);
        rlLoading = findViewById(R.id.rl_loading);
        rlError = findViewById(R.id.rl_error);
        ivBack = findViewById(R.id.iv_back);
        // Both clickable views share this activity as listener, and onClick tells them apart by
        // id.
        ivBack.setOnClickListener(this);
        rlError.setOnClickListener(this);
    }

    private void initPdfView(File file) {
        // Renders from a file URI with vertical swiping, double-tap zoom and antialiasing, opens
        // at page 0 with no password, skips annotations, uses no scroll handle and no page
        // spacing.
        pdfView.fromUri(Uri.fromFile(file))
                .enableSwipe(true)
                .swipeHorizontal(false)
                .enableDoubletap(true)
                .defaultPage(0)
                .enableAnnotationRendering(false)
                .password(null)
                .scrollHandle(null)
                .enableAntialiasing(true)
                .spacing(0)
                .load();

    }

    private String getFileName() {
        // A time of 1234567 ms gives "1234567.pdf", and two calls in the same millisecond produce
        // the same name.
        long time = System.currentTimeMillis();
        return time + ".pdf";
    }

    private void showLoading() {
        // Each state method sets all three views, so exactly one of them is visible afterwards.
        pdfView.setVisibility(View.GONE);
        rlLoading.setVisibility(View.VISIBLE);
        rlError.setVisibility(View.GONE);
    }


    private void showError() {
        pdfView.setVisibility(View.GONE);
        rlLoading.setVisibility(View.GONE);
        rlError.setVisibility(View.VISIBLE);
    }

    private void showContent() {
        pdfView.setVisibility(View.VISIBLE);
        rlLoading.setVisibility(View.GONE);
        rlError.setVisibility(View.GONE);
    }

    @Override
    public void onClick(View v) {
        // Tapping the error panel restarts the whole flow, from the permission request through the
        // download.
        if (v.getId() == R.id.rl_error) {
            checkPermissions();
        }
        if (v.getId() == R.id.iv_back) {
            // The back icon simply closes this activity.
            finish();
        }
    }
}
