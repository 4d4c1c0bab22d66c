package com.selravel.office.image;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.alibaba.fastjson.JSON;
import com.ixledor.benben.R;
import com.selravel.office.UniAppHost;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.Arrays;
import java.util.Map;

import javax.imageio.ImageIO;

import uk.co.senab2.photoview2.PhotoView;

/**
 * Opens the image preview through TestModule.openFile, with JPEGs served over local HTTP. It
 * checks the page on show: which image the start index picks, the number or dot indicator, and
 * saving the shown image to the gallery from the long-press popup. It also checks that a single
 * tap closes the screen and that a failed load shows a default image. The server starts in the
 * constructor for each test and stops after it; helpers find the resumed page's PhotoView and the
 * indicator text.
 */
@RunWith(RobolectricTestRunner.class)
public class PhotoPreviewFragmentTest {
    private final UniAppHost uniApp = new UniAppHost();
    /**
     * Each test instance has its own server on its own port; stopServer releases it.
     */
    private final HttpServer server;

    public PhotoPreviewFragmentTest() throws Exception {
        // Widths 40 and 60 tell the two images apart once decoded.
        server = UniAppHost.serve(Map.of("/a.jpg", jpeg(40, 30), "/b.jpg", jpeg(60, 20)));
    }

    private static byte[] jpeg(int width, int height) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // A fresh BufferedImage is all zero, so this writes an all-black JPEG of the given size.
        ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "jpg", out);
        return out.toByteArray();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    /** Opens the preview through TestModule, %1$s standing for the server; returns it once the photo on show has its image. */
    private ActivityController<? extends Activity> preview(String options) throws Exception {
        uniApp.module.openFile(JSON.parseObject(String.format(options, UniAppHost.baseUrl(server))), null);
        ActivityController<? extends Activity> preview = uniApp.launch();
        // Waits for both a resumed page and its decoded drawable, since images arrive over HTTP on
        // later passes.
        assertTrue(UniAppHost.idleUntil(() -> photo(preview) != null && photo(preview).getDrawable() != null, 20000));
        return preview;
    }

    /** The photo of the page on show. */
    private static PhotoView photo(ActivityController<? extends Activity> preview) {
        for (Fragment page : ((FragmentActivity) preview.get()).getSupportFragmentManager().getFragments()) {
            // Other pages may be added without being resumed; only the resumed one is taken as on
            // show.
            if (page.isResumed()) {
                // Casts the page's root view to PhotoView; any other root view throws
                // ClassCastException.
                return (PhotoView) page.getView();
            }
        }
        return null;
    }

    private static String indicator(ActivityController<? extends Activity> preview) {
        // Depends on layout order: the content root's first child holds the preview, and its
        // second child is the indicator text.
        ViewGroup root = (ViewGroup) ((ViewGroup) preview.get().findViewById(android.R.id.content)).getChildAt(0);
        return ((TextView) root.getChildAt(1)).getText().toString();
    }

    @Test
    public void previewsFromTheIndexSavesOnLongPressAndClosesOnTap() throws Exception {
        // imageCurrentIndex 1 picks the second URL, b.jpg of width 60. The number indicator shows
        // index plus one over the count, '2/2'.
        ActivityController<? extends Activity> preview = preview("{imageUrls: ['%1$s/a.jpg', '%1$s/b.jpg'], imageCurrentIndex: 1, imageIndexType: 'number'}");
        PhotoView photo = photo(preview);
        assertEquals(60, ((BitmapDrawable) photo.getDrawable()).getBitmap().getWidth());
        assertEquals("2/2", indicator(preview));

        assertTrue(photo.performLongClick());
        // The long press opens a popup window whose save button is clicked next.
        View popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        popup.findViewById(R.id.popwin_save_img).performClick();
        // Columns come back as MIME type, then file path, which is why 0 and 1 are read below.
        try (Cursor gallery = photo.getContext().getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[] {MediaStore.Images.Media.MIME_TYPE, MediaStore.Images.Media.DATA}, null, null, null)) {
            assertTrue(gallery.moveToFirst());
            assertEquals("image/jpeg", gallery.getString(0));
            byte[] saved = Files.readAllBytes(Paths.get(gallery.getString(1)));
            // 0xFF 0xD8 is the JPEG start-of-image marker, so the saved file holds encoded JPEG
            // bytes.
            assertArrayEquals(new byte[] {(byte) 0xFF, (byte) 0xD8}, Arrays.copyOf(saved, 2));
        }
        assertEquals("保存成功", ShadowToast.getTextOfLatestToast());

        // A down and an up 50 ms apart at the centre make one tap. Idling past the double-tap
        // timeout lets the gesture count as a single tap, which finishes the screen.
        long now = SystemClock.uptimeMillis();
        float x = photo.getWidth() / 2f, y = photo.getHeight() / 2f;
        photo.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        photo.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getDoubleTapTimeout() + 100));
        assertTrue(preview.get().isFinishing());
    }

    @Test
    public void startsAtTheFirstImageUnderDots() throws Exception {
        ActivityController<? extends Activity> preview = preview("{imageUrls: ['%1$s/a.jpg', '%1$s/b.jpg']}");
        // With no index the first image, a.jpg of width 40, shows. The default indicator has a
        // filled dot for the current page and a hollow one for each other page.
        assertEquals(40, ((BitmapDrawable) photo(preview).getDrawable()).getBitmap().getWidth());
        assertEquals("●○", indicator(preview));
    }

    @Test
    public void showsTheDefaultImageWhenALoadFailsAndSavesNothing() throws Exception {
        // gone.jpg has no context on the server, so its load gets a 404 and the page falls back to
        // a GradientDrawable.
        PhotoView photo = photo(preview("{imageUrls: ['%1$s/gone.jpg']}"));
        assertTrue(photo.getDrawable() instanceof GradientDrawable);
        assertTrue(photo.performLongClick());
        // The save button is still offered for the default image.
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.popwin_save_img).performClick();
        try (Cursor gallery = photo.getContext().getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null, null, null, null)) {
            // The gallery stays empty because nothing was written for the default image.
            assertEquals(0, gallery.getCount());
        }
    }
}
