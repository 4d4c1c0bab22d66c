package com.selravel.office;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.ViewGroup;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.ixledor.benben.R;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.Map;

/**
 * Drives TestModule.openFile through UniAppHost and checks the reader screen it starts. A remote
 * document is saved into the app's files dir under fileName plus fileType. It is shown with a
 * progress dialog, a cut title and a watermark, and deleted on close. A local path is shown as it
 * is and kept, and a failed download only shows a toast. Each test calls openFile, then launch,
 * then waits for a result intent, then calls close. close hands that result back to the module,
 * which then fires the SealEventCloseFile global event.
 */
@RunWith(RobolectricTestRunner.class)
public class FileDisplayActivityTest {
    /**
     * JUnit builds a new instance for each test method, so each test gets its own host activity,
     * event map and recorded request code.
     */
    private final UniAppHost uniApp = new UniAppHost();

    /** Launches the screen that openFile started and waits until the reader has the document. */
    private ActivityController<? extends Activity> open(String json) throws Exception {
        uniApp.module.openFile(JSON.parseObject(json), null);
        ActivityController<? extends Activity> screen = uniApp.launch();
        // The download and the handoff to the reader end on later looper passes, so this polls.
        // The result intent it waits for is the same one close later passes to onActivityResult.
        assertTrue(UniAppHost.idleUntil(() -> shadowOf(screen.get()).getResultIntent() != null, 20000));
        return screen;
    }

    @Test
    public void downloadsAndShowsTheDocumentThenReportsItOnClose() throws Exception {
        byte[] bytes = "quarterly figures".getBytes(UTF_8);
        // The served path ends in 'q~3' and has no extension; the saved name still comes out as
        // report.docx, from fileName and fileType rather than from the URL.
        HttpServer server = UniAppHost.serve(Map.of("/docs/q~3", bytes));
        try {
            ActivityController<? extends Activity> screen = open("{url: '" + UniAppHost.baseUrl(server) + "/docs/q~3',"
                    + " fileName: 'report', fileType: 'docx', title: 'Quarterly report', topBarTextLength: 9,"
                    + " docDownloadTitle: '下载文档', waterMarkText: 'CONFIDENTIAL', waterMarkFontColor: '#FF0000'}");
            File file = new File(screen.get().getFilesDir(), "report.docx");
            assertArrayEquals(bytes, Files.readAllBytes(file.toPath()));
            // The first dialog shown is the download progress dialog, and its title is the
            // docDownloadTitle option.
            assertEquals("下载文档", shadowOf((ProgressDialog) ShadowDialog.getShownDialogs().get(0)).getTitle());
            // topBarTextLength 9 keeps the first 9 characters of 'Quarterly report', 'Quarterly',
            // and appends three dots.
            assertEquals("Quarterly...", ((TextView) screen.get().findViewById(R.id.toolbar_title)).getText().toString());
            ViewGroup reader = screen.get().findViewById(R.id.documentReaderView);
            // The watermark is the background of the reader's last child, which a ViewGroup draws
            // after the others.
            WatermarkDrawable watermark = (WatermarkDrawable) reader.getChildAt(reader.getChildCount() - 1).getBackground();
            watermark.setBounds(0, 0, 200, 200);
            // Drawing into a real 200x200 bitmap runs the watermark's text and colour code; the
            // test only needs this not to throw.
            watermark.draw(new Canvas(Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888)));
            // The toast ends with the saved file's path, so the file the screen reports is the
            // files-dir copy.
            assertTrue(ShadowToast.getTextOfLatestToast().endsWith(file.getPath()));

            uniApp.close(screen);
            // The event params hold exactly these two keys: the saved name and its full path.
            assertEquals(Map.of("fileName", "report.docx", "filePath", file.getPath()), uniApp.events.get("SealEventCloseFile"));
            // The downloaded copy is gone once the screen has closed.
            assertFalse(file.exists());
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void opensALocalPathUnderTheAppNameAndKeepsIt() throws Exception {
        File file = File.createTempFile("notes", ".txt");
        Files.write(file.toPath(), "local notes".getBytes(UTF_8));
        ActivityController<? extends Activity> screen = open("{url: '" + file.getPath() + "'}");
        // No title option is given, so the toolbar shows this fixed text.
        assertEquals("文档预览", ((TextView) screen.get().findViewById(R.id.toolbar_title)).getText().toString());
        assertTrue(ShadowToast.getTextOfLatestToast().endsWith(file.getPath()));
        // The toolbar back button finishes the screen; close still hands its result to the module
        // afterwards.
        screen.get().findViewById(R.id.toolbar_back).performClick();
        assertTrue(screen.get().isFinishing());
        uniApp.close(screen);
        assertEquals(file.getPath(), uniApp.events.get("SealEventCloseFile").get("filePath"));
        // The local file is neither deleted nor changed by closing, so the test removes it itself.
        assertEquals("local notes", Files.readString(file.toPath()));
        file.delete();
    }

    @Test
    public void tellsOfAFailedDownloadAndOpensNothing() throws Exception {
        // An empty map registers no context, so every path gets the server's 404 reply and the
        // download fails.
        HttpServer server = UniAppHost.serve(Map.of());
        try {
            // open() is not used here because it waits for a result intent, which a failed
            // download never sets.
            uniApp.module.openFile(JSON.parseObject("{url: '" + UniAppHost.baseUrl(server) + "/docs/gone.docx'}"), null);
            ActivityController<? extends Activity> screen = uniApp.launch();
            assertTrue(UniAppHost.idleUntil(() -> "文档下载失败".equals(ShadowToast.getTextOfLatestToast()), 20000));
            uniApp.close(screen);
            // No global event at all is fired after a failed download, not even on close.
            assertTrue(uniApp.events.isEmpty());
        } finally {
            server.stop(0);
        }
    }
}
