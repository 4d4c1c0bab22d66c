package uni.dcloud.io.uniplugin_richalert;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.DownloadManager;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;

import com.ixledor.benben.R;
import com.selravel.office.UniAppHost;
import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.util.Map;

/**
 * Starts PDFActivity through the host and checks which of its three views is visible at each step:
 * the PDF view, loading or error. UniAppHost.download plays the system DownloadManager. A served
 * file lands in the app's external Downloads dir and leads to the PDF view. A 404 leads to the
 * error view, and tapping it enqueues a new request. Storage access is asked through the fragment
 * tagged RxPermissions, and a denial shows the error view with nothing enqueued.
 */
@RunWith(RobolectricTestRunner.class)
public class PDFActivityTest {
    private final UniAppHost uniApp = new UniAppHost();

    @Before
    public void grantPermissions() {
        // Granted before each test so the screen goes straight to its download; the denial test
        // revokes one of these itself.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.INTERNET, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    private ActivityController<? extends Activity> start(String url) throws Exception {
        // start only asks the host to start the screen; launch builds it from that intent.
        PDFActivity.start(uniApp.host, url);
        return uniApp.launch();
    }

    private static void assertShown(Activity screen, int shown) {
        for (int view : new int[] {R.id.pdfView, R.id.rl_loading, R.id.rl_error}) {
            // Exactly the given view must be VISIBLE and the other two GONE; INVISIBLE fails
            // either way.
            assertEquals(view == shown ? View.VISIBLE : View.GONE, screen.findViewById(view).getVisibility());
        }
    }

    @Test
    public void downloadsThePdfAndShowsIt() throws Exception {
        byte[] pdf = "%PDF-1.4 guide".getBytes(UTF_8);
        HttpServer server = UniAppHost.serve(Map.of("/guide.pdf", pdf));
        try {
            String url = UniAppHost.baseUrl(server) + "/guide.pdf";
            Activity screen = start(url).get();
            // Right after launch the request is enqueued but not yet served, so only loading
            // shows.
            assertShown(screen, R.id.rl_loading);
            // Serves this one request and broadcasts completion; the screen reacts on the main
            // looper.
            DownloadManager.Request request = UniAppHost.download(screen);
            assertEquals(Uri.parse(url), shadowOf(request).getUri());
            File file = new File(shadowOf(request).getDestination().getPath());
            // The file is placed in the app's external Downloads dir, under a name ending in .pdf.
            assertEquals(screen.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), file.getParentFile());
            assertTrue(file.getName().endsWith(".pdf"));
            // PDFView opens the file, then pdfium's native renderer, which the JVM can't load, fails
            assertTrue(UniAppHost.idleUntil(() -> !ShadowLog.getLogsForTag("PDFView").isEmpty(), 10000));
            assertTrue(ShadowLog.getLogsForTag("PDFView").get(0).throwable instanceof UnsatisfiedLinkError);
            // The screen still switches to the PDF view although rendering then fails.
            assertShown(screen, R.id.pdfView);
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void showsTheErrorViewWhoseTapDownloadsAgain() throws Exception {
        HttpServer server = UniAppHost.serve(Map.of());
        try {
            Activity screen = start(UniAppHost.baseUrl(server) + "/missing.pdf").get();
            // The missing path gets a 404, so download marks the request failed.
            UniAppHost.download(screen);
            // One pass delivers the completion broadcast, which switches to the error view.
            shadowOf(Looper.getMainLooper()).idle();
            assertShown(screen, R.id.rl_error);
            screen.findViewById(R.id.rl_error).performClick();
            // The tap enqueued a second, new request rather than reusing the first.
            assertEquals(2, shadowOf(screen.getSystemService(DownloadManager.class)).getRequestCount());
            screen.findViewById(R.id.iv_back).performClick();
            assertTrue(screen.isFinishing());
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void showsTheErrorViewWhenStorageIsDenied() throws Exception {
        // Denied before the screen starts, so its first permission request cannot succeed.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Activity screen = start("http://localhost/guide.pdf").get();
        // Lets the permission fragment be added and make its request.
        shadowOf(Looper.getMainLooper()).idle();
        // the person has denied it for good, so the system answers at once
        screen.getFragmentManager().findFragmentByTag("RxPermissions").onRequestPermissionsResult(42,
                new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[] {PackageManager.PERMISSION_DENIED});
        shadowOf(Looper.getMainLooper()).idle();
        assertShown(screen, R.id.rl_error);
        // No request ever reaches DownloadManager while storage is denied.
        assertEquals(0, shadowOf(screen.getSystemService(DownloadManager.class)).getRequestCount());
    }
}
