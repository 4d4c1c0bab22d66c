/*
 * A preview page for one image that adds a save-to-gallery action and tap-to-close behavior to the
 * library's photo fragment. Long-pressing the image opens a bottom popup whose save button writes
 * the shown bitmap as a JPEG into the shared image collection. The "isSingleFling" argument
 * decides whether any tap on the view, or only a tap on the photo, closes the preview through the
 * host activity's exit transition. saveImage is static and needs only the ImageView, and it
 * reports the outcome through toasts and its return value.
 */
package com.selravel.office.image;

import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import com.previewlibrary.GPreviewActivity;
import com.previewlibrary.view.BasePhotoFragment;
import com.selravel.office.R;
import com.ycbjie.webviewlib.utils.ToastUtils;

import java.io.IOException;
import java.io.OutputStream;

import uk.co.senab2.photoview2.PhotoViewAttacher;

public class PhotoPreviewFragment extends BasePhotoFragment {

    private void showSavePopup(View view) {
        View contentView = View.inflate(getContext(), R.layout.popwindow, null);
        //处理popWindow 显示内容
        final PopupWindow popWindow = new PopupWindow(contentView,
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, true);
        // A background drawable is set so that the focusable popup (the constructor's last
        // argument is true) closes on an outside touch or Back.
        popWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        //设置显示隐藏动画
        popWindow.setAnimationStyle(R.style.popwin_anim_style);
        // The anchor view only supplies the window; the popup sits on the bottom edge with no
        // offset.
        popWindow.showAtLocation(view, Gravity.BOTTOM, 0, 0);
        //处理popWindow 显示内容
        Button saveButton = contentView.findViewById(R.id.popwin_save_img);
        //拿到Button对象后注册点击事件
        Button cancelButton = contentView.findViewById(R.id.popwin_cancel_img);
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //保存图片后销毁弹出框
                saveImage(imageView);
                // The boolean from saveImage is ignored here, because its toasts already report
                // the outcome.
                popWindow.dismiss();
            }
        });
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popWindow.dismiss();
            }
        });
    }


    public static boolean saveImage(ImageView imageView) {
        try {
            Drawable drawable = imageView.getDrawable();
            if (!(drawable instanceof BitmapDrawable)) {
                // Only bitmap-backed drawables can be saved; anything else, e.g. a GifDrawable,
                // returns false with no toast.
                return false;
            }
            ContentValues values = new ContentValues();
            values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
            // Inserts a row that holds only the MIME type, and the provider returns the URI that
            // the bytes are then written to.
            Uri uri = imageView.getContext().getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);

            if (uri == null) {
                // When the insert fails, the method returns false without showing a toast.
                return false;
            }
            //这样就相当于把文件 保存进了我们的设备中 相册中
            try (OutputStream outputStream = imageView.getContext().getContentResolver().openOutputStream(uri)) {
                //通过压缩来存储数据
                ((BitmapDrawable) drawable).getBitmap().compress(Bitmap.CompressFormat.JPEG, 100, outputStream);
                // Quality 100 is the highest JPEG setting, and try-with-resources closes the
                // stream even when writing throws.
                outputStream.flush();
            }

            //更新相册
            imageView.getContext().sendBroadcast(new Intent("com.android.camera.NEW_PICTURE", uri));
            ToastUtils.showToast("保存成功");
            return true;
        } catch (IOException e) {
            ToastUtils.showToast("保存失败");
            // Only IOException is caught here; other exceptions pass on to the caller.
            return false;
        }
    }


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The toast helper is given the application here so that saveImage can show its messages.
        ToastUtils.init(getActivity().getApplication());
        imageView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                showSavePopup(v);
                // Returning true consumes the long press, so the tap listeners below do not also
                // fire.
                return true;
            }
        });


        // A missing key reads as false and leads to the photo-tap branch; both branches cast the
        // host activity to GPreviewActivity, so the fragment must live in one.
        boolean isSingle = getArguments().getBoolean("isSingleFling");
        if (isSingle) {
            // A view tap fires anywhere in the view, including empty space around the image.
            imageView.setOnViewTapListener(new PhotoViewAttacher.OnViewTapListener() {
                @Override
                public void onViewTap(View view, float x, float y) {
                    ((GPreviewActivity) getActivity()).transformOut();
                }
            });
        } else {

            // In this mode only taps on the photo itself close the preview, and taps outside it do
            // nothing.
            imageView.setOnPhotoTapListener(new PhotoViewAttacher.OnPhotoTapListener() {
                @Override
                public void onPhotoTap(View view, float x, float y) {
                    ((GPreviewActivity) getActivity()).transformOut();
                }

                @Override
                public void onOutsidePhotoTap() {

                }
            });
        }

    }
}
