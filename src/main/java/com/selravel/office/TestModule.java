/*
 * Weex module that lets script code check the X5 core, open videos, images or documents, and
 * download-then-open documents. openFile picks one route from the options present. Document
 * viewing goes to FileDisplayActivity through startActivityForResult with REQUEST_CODE, and
 * onActivityResult turns that activity's "flag" extra back into a global event for the page.
 * openFile and openFileBS do nothing unless the instance context is an Activity.
 */
package com.selravel.office;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.previewlibrary.GPreviewBuilder;
import com.previewlibrary.ZoomMediaLoader;
import com.selravel.office.image.GlideImageLoader;
import com.selravel.office.image.PhotoPreviewFragment;
import com.selravel.office.preview.model.ImageItem;
import com.selravel.office.browser.X5VideoLauncher;
import com.taobao.weex.annotation.JSMethod;
import com.taobao.weex.bridge.JSCallback;
import com.taobao.weex.common.WXModule;
import com.tencent.smtt.sdk.QbSdk;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class TestModule extends WXModule {
    /**
     * The same value is used to start FileDisplayActivity and to recognise its result; it is not
     * final, so a change at runtime affects both.
     */
    public static int REQUEST_CODE = 1000;

    /**
     * Read from the result intent's "flag" extra and also used as the global event names.
     */
    public static String EVENT_SEAL_CLOSE_FILE = "SealEventCloseFile";
    public static String EVENT_SEAL_CLOSE_VIDEO = "SealEventCloseVideo";

    /**
     * Returns a JSON object of the core's load flags and its core and SDK version numbers.
     */
    @JSMethod(uiThread = false)
    public JSONObject getX5CoreInfo() {
        JSONObject json = new JSONObject();
        json.put("canLoadX5",QbSdk.canLoadX5(mWXSDKInstance.getContext()));
        json.put("isCoreInited",QbSdk.isTbsCoreInited());
        json.put("coreVersion",QbSdk.getTbsVersion(mWXSDKInstance.getContext()));
        json.put("sdkVersion",QbSdk.getTbsSdkVersion());
        json.put("canLoadX5FirstTimeThirdApp", QbSdk.canLoadX5FirstTimeThirdApp(mWXSDKInstance.getContext()));
        json.put("canLoadVideo", QbSdk.canLoadVideo(mWXSDKInstance.getContext()));
        return json;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A result with another request code, or with no data or no "flag" extra, goes to the
        // superclass.
        if (requestCode == REQUEST_CODE && data != null && data.hasExtra("flag")) {
            Map<String, Object> params = new HashMap<>();
            if (EVENT_SEAL_CLOSE_FILE.equals(data.getStringExtra("flag"))) {
                params.put("fileName", data.getStringExtra("fileName"));
                params.put("filePath", data.getStringExtra("filePath"));
            } else if (EVENT_SEAL_CLOSE_VIDEO.equals(data.getStringExtra("flag"))) {
                params.put("videoUrl", data.getStringExtra("videoUrl"));
            }
            // A video flag fires the video event; any other flag fires the file event, with empty
            // params if it was not the file flag.
            mWXSDKInstance.fireGlobalEventCallback(EVENT_SEAL_CLOSE_VIDEO.equals(data.getStringExtra("flag")) ? EVENT_SEAL_CLOSE_VIDEO : EVENT_SEAL_CLOSE_FILE, params);
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @JSMethod(uiThread = true)
    public void openFile(JSONObject jsonObject, final JSCallback callback) {
        // With a non-Activity context the call does nothing.
        if (mWXSDKInstance != null && mWXSDKInstance.getContext() instanceof Activity) {
            String videoUrl = jsonObject.getString("videoUrl");
            JSONArray imageUrls = jsonObject.getJSONArray("imageUrls");

            // Priority: a non-empty videoUrl wins over imageUrls, which win over the document
            // route.
            if (!TextUtils.isEmpty(videoUrl)) {
                // The launcher instance is not kept.
                new X5VideoLauncher(mWXSDKInstance.getContext(), jsonObject);
            } else if (imageUrls != null && imageUrls.size() > 0) {
                Integer imageCurrentIndex = jsonObject.getInteger("imageCurrentIndex");
                String imageIndexType = jsonObject.getString("imageIndexType");

                // The image loader is set again on every image call, before the preview starts.
                ZoomMediaLoader.getInstance().init(new GlideImageLoader());

                ArrayList<ImageItem> photos = new ArrayList<>();
                for (int i = 0; i < imageUrls.size(); i++) {
                    photos.add(new ImageItem(imageUrls.getString(i)));
                }

                // No preview is started from an Activity that is already finishing.
                if (!((Activity)mWXSDKInstance.getContext()).isFinishing()) {
                    GPreviewBuilder.IndicatorType indicatorType = GPreviewBuilder.IndicatorType.Dot;
                    // Any other value, including null, keeps the dot indicator.
                    if ("number".equals(imageIndexType)) {
                        indicatorType = GPreviewBuilder.IndicatorType.Number;
                    }

                    GPreviewBuilder.from((Activity)mWXSDKInstance.getContext())
                            .setData(photos)
                            .setCurrentIndex(imageCurrentIndex == null ? 0 : imageCurrentIndex)
                            .setType(indicatorType)
                            .setUserFragment(PhotoPreviewFragment.class)
                            .start();
                }
            } else {
                // Each option is copied into an extra; getIntValue turns missing keys into 0 for
                // the int extras.
                Intent intent = new Intent(mWXSDKInstance.getContext(), FileDisplayActivity.class);
                intent.putExtra("url", jsonObject.getString("url"));
                intent.putExtra("fileType", jsonObject.getString("fileType"));
                intent.putExtra("fileName", jsonObject.getString("fileName"));
                intent.putExtra("isDeleteFile", jsonObject.getBoolean("isDeleteFile"));
                intent.putExtra("title", jsonObject.getString("title"));
                intent.putExtra("topBarBgColor", jsonObject.getString("topBarBgColor"));
                intent.putExtra("topBarTextColor", jsonObject.getString("topBarTextColor"));
                intent.putExtra("isBackArrow", jsonObject.getBoolean("isBackArrow"));
                intent.putExtra("isTopBar", jsonObject.getBoolean("isTopBar"));
                intent.putExtra("topBarAutoHide", jsonObject.getBoolean("topBarAutoHide"));
                intent.putExtra("topBarHeight", jsonObject.getFloat("topBarHeight"));
                intent.putExtra("initTitle", jsonObject.getString("initTitle"));
                intent.putExtra("initBody", jsonObject.getString("initBody"));
                intent.putExtra("docDownloadTitle", jsonObject.getString("docDownloadTitle"));
                intent.putExtra("docDownloadBody", jsonObject.getString("docDownloadBody"));

                intent.putExtra("topBarTextLength", jsonObject.getIntValue("topBarTextLength"));
                intent.putExtra("downloadThreadCount", jsonObject.getIntValue("downloadThreadCount"));
                intent.putExtra("connectTimeout", jsonObject.getIntValue("connectTimeout"));

                intent.putExtra("waterMarkText", jsonObject.getString("waterMarkText"));
                intent.putExtra("waterMarkTextSep", jsonObject.getString("waterMarkTextSep"));
                intent.putExtra("waterMarkFontSize", jsonObject.getIntValue("waterMarkFontSize"));
                intent.putExtra("waterMarkFontColor", jsonObject.getString("waterMarkFontColor"));
                intent.putExtra("waterMarkDegree", jsonObject.getIntValue("waterMarkDegree"));

                ((Activity)mWXSDKInstance.getContext()).startActivityForResult(intent, REQUEST_CODE);
            }
        }
    }

    /**
     * Downloads and opens without FileDisplayActivity. It runs on the UI thread, which
     * FileDownloader needs for its Handler and dialogs.
     */
    @JSMethod(uiThread = true)
    public void openFileBS(JSONObject jsonObject, final JSCallback callback) {
        if (mWXSDKInstance != null && mWXSDKInstance.getContext() instanceof Activity) {
            new FileDownloader(mWXSDKInstance.getContext(), jsonObject);
        }
    }
}
