package com.selravel.office;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;

import com.alibaba.fastjson.JSON;
import com.sun.net.httpserver.HttpServer;
import com.tencent.smtt.utils.FileProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

/**
 * Checks TestModule.openFileBS, which hands a document to the SDK's open-with dialog instead of an
 * in-app screen. A URL is downloaded into the host's files dir, named after its last path segment
 * plus fileType. A bare name is looked up in that dir. Either way the dialog's intent carries a
 * content URI under the app's provider authority. A failed download leaves only the progress
 * dialog and a toast. Reflection reads the dialog's intent and clears FileProvider's cached roots
 * before each test.
 */
@RunWith(RobolectricTestRunner.class)
public class FileDownloaderTest {
    private final UniAppHost uniApp = new UniAppHost();

    /** Waits for the SDK's "open with another app" dialog; returns the intent it would hand to that app. */
    private static Intent readerDialogIntent() throws Exception {
        // The progress dialog is shown first while downloading, so the wait skips it; the next
        // dialog of any other kind is taken as the reader chooser.
        assertTrue(UniAppHost.idleUntil(() -> ShadowDialog.getLatestDialog() != null
                && !(ShadowDialog.getLatestDialog() instanceof ProgressDialog), 20000));
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The field is found by its type, not its name, and the first Intent field wins;
        // getDeclaredFields does not search the dialog's superclasses.
        for (Field field : dialog.getClass().getDeclaredFields()) {
            if (field.getType() == Intent.class) {
                field.setAccessible(true);
                return (Intent) field.get(dialog);
            }
        }
        // Reached only when the dialog's own class declares no Intent field.
        throw new AssertionError("no intent in " + dialog);
    }

    /** The SDK's FileProvider keeps the roots of the first files dir it sees for the JVM's life,
     * and Robolectric gives each test a new files dir. */
    @Before
    public void forgetFileProviderRoots() throws Exception {
        // Every static HashMap field is cleared; field.get(null) would throw NullPointerException
        // on a HashMap field that is not static.
        for (Field field : FileProvider.class.getDeclaredFields()) {
            if (field.getType() == HashMap.class) {
                field.setAccessible(true);
                ((HashMap<?, ?>) field.get(null)).clear();
            }
        }
    }

    @Test
    public void downloadsTheFileAndHandsItToTheReader() throws Exception {
        byte[] bytes = "budget sheet".getBytes(UTF_8);
        HttpServer server = UniAppHost.serve(Map.of("/files/budget", bytes));
        try {
            uniApp.module.openFileBS(JSON.parseObject("{url: '" + UniAppHost.baseUrl(server)
                    + "/files/budget', fileType: 'xlsx', topBarBgColor: '#3F51B5', isDeleteFile: true}"), null);
            Intent reader = readerDialogIntent();
            // The last URL segment 'budget' plus fileType 'xlsx' gives budget.xlsx.
            File file = new File(uniApp.host.getFilesDir(), "budget.xlsx");
            assertArrayEquals(bytes, Files.readAllBytes(file.toPath()));
            // The reader gets a content URI under the app's provider authority, not a file path.
            assertEquals(Uri.parse("content://com.ixledor.benben.provider/files/budget.xlsx"), reader.getData());
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void looksUpABareFileNameInTheFilesDir() throws Exception {
        // The file is written before the call; 'memo.docx' has no scheme or host, so it is looked
        // up as a name in the files dir.
        Files.write(new File(uniApp.host.getFilesDir(), "memo.docx").toPath(), "memo".getBytes(UTF_8));
        uniApp.module.openFileBS(JSON.parseObject("{url: 'memo.docx'}"), null);
        assertEquals(Uri.parse("content://com.ixledor.benben.provider/files/memo.docx"), readerDialogIntent().getData());
    }

    @Test
    public void tellsOfAFailedDownloadAndOpensNoReader() throws Exception {
        HttpServer server = UniAppHost.serve(Map.of());
        try {
            uniApp.module.openFileBS(JSON.parseObject("{url: '" + UniAppHost.baseUrl(server) + "/files/gone.xlsx'}"), null);
            assertTrue(UniAppHost.idleUntil(() -> "文档下载失败".equals(ShadowToast.getTextOfLatestToast()), 20000));
            // The latest dialog is still the progress dialog, which shows that no reader dialog
            // followed the failure.
            assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        } finally {
            server.stop(0);
        }
    }
}
