/*
 * Builds what a uni-app page gives a plugin: a running host activity, a WXSDKInstance that records
 * each global event it fires, and a TestModule bound to that instance. A test calls a module
 * method. launch() then turns the activity the host started into a running screen. close()
 * finishes that screen and feeds its result back through onActivityResult, so launch must come
 * first. Static helpers serve files over local HTTP, pump the main looper, and act as the system
 * download service. run() chains these for one call named by system properties and prints what
 * ends up on screen.
 */
package com.selravel.office;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.graphics.drawable.Drawable;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.sun.net.httpserver.HttpServer;
import com.taobao.weex.WXSDKInstance;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import uni.dcloud.io.uniplugin_richalert.PDFActivity;

/**
 * Does uni-app's part under Robolectric: a host activity, the page's WXSDKInstance and TestModule,
 * joined as the host joins them. The tests use its pieces; run whole, it is the start:
 * mvn -B -q test -Dtest=UniAppHost -Dcall=openFile -Dinput='{"url":"..."}'
 */
@RunWith(RobolectricTestRunner.class)
public class UniAppHost {
    /**
     * setup leaves the host created, started and resumed before the module uses it as the context
     * it starts screens from.
     */
    public final Activity host = Robolectric.buildActivity(Activity.class).setup().get();
    /** The global events the page got, by name. */
    public final Map<String, Map<String, Object>> events = new LinkedHashMap<>();
    public final TestModule module = new TestModule();
    /**
     * Request code of the screen launch() took last; it stays 0 until launch runs.
     * Activity.startActivity passes -1, so close skips onActivityResult for screens started
     * without a result.
     */
    private int requestCode;

    public UniAppHost() {
        // The subclass keeps the real event dispatch and also records each event; a later event
        // with the same name replaces the earlier params.
        module.mWXSDKInstance = new WXSDKInstance(host) {
            @Override
            public void fireGlobalEventCallback(String eventName, Map<String, Object> params) {
                super.fireGlobalEventCallback(eventName, params);
                events.put(eventName, params);
            }
        };
    }

    /** Launches the screen that the host started last, as Android would. */
    public ActivityController<? extends Activity> launch() throws ClassNotFoundException {
        ShadowActivity.IntentForResult started = shadowOf(host).getNextStartedActivityForResult();
        Intent intent = started.intent;
        requestCode = started.requestCode;
        // The class is loaded from the intent's component name, so any screen the module starts
        // can be built. The same intent is passed in so its extras reach the screen. asSubclass
        // throws ClassCastException when the class is not an Activity.
        return Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup();
    }

    /** Closes the screen and, when it was started for a result, hands that to the module as the host does. */
    public void close(ActivityController<? extends Activity> screen) {
        // finish comes first so the screen's result is settled before it is read, as the host
        // would see it after the screen ends.
        screen.get().finish();
        if (requestCode >= 0) {
            module.onActivityResult(requestCode, shadowOf(screen.get()).getResultCode(), shadowOf(screen.get()).getResultIntent());
        }
        // The screen's pause, stop and destroy callbacks run only after the module has its result.
        screen.pause().stop().destroy();
    }

    /** Runs the main looper until done, for at most the given time. */
    public static boolean idleUntil(BooleanSupplier done, long millis) throws InterruptedException {
        // Deadline by wall clock. The condition is checked before each pass, so a condition
        // already true returns at once without idling.
        long end = System.currentTimeMillis() + millis;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            // idle runs the main-looper tasks that are due now. The sleep lets background work,
            // such as HTTP transfers, move on between passes.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        // One last check after the deadline, so a condition met on the final pass still counts.
        return done.getAsBoolean();
    }

    /** Serves the given bytes on 127.0.0.1 under each path; returns the server's base URL. */
    public static HttpServer serve(Map<String, byte[]> files) throws Exception {
        // Port 0 asks for any free port; a backlog of 0 takes the system default.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        for (Map.Entry<String, byte[]> file : files.entrySet()) {
            // Only these paths get a context; any other path gets the server's 404 reply, which
            // the failure tests rely on.
            server.createContext(file.getKey(), exchange -> {
                // The length is given up front, so the body is sent with a fixed Content-Length
                // rather than chunked.
                exchange.sendResponseHeaders(200, file.getValue().length);
                exchange.getResponseBody().write(file.getValue());
                exchange.close();
            });
        }
        server.start();
        return server;
    }

    public static String baseUrl(HttpServer server) {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** Plays the system download service for the last request: fetches its URL into its destination,
     * sets the status and broadcasts that the download is complete. Returns the request. */
    public static DownloadManager.Request download(Context context) throws Exception {
        ShadowDownloadManager service = shadowOf(context.getSystemService(DownloadManager.class));
        // The id is taken as the request count minus one, which matches ids handed out from 0 in
        // order.
        long id = service.getRequestCount() - 1;
        DownloadManager.Request request = service.getRequest(id);
        int status = DownloadManager.STATUS_SUCCESSFUL;
        // Any failure to fetch or write, including the FileNotFoundException that
        // HttpURLConnection raises on a 404, marks the download failed instead of throwing.
        try (InputStream in = new URL(shadowOf(request).getUri().toString()).openStream()) {
            File destination = new File(shadowOf(request).getDestination().getPath());
            // The destination's parent folders may not exist yet.
            destination.getParentFile().mkdirs();
            Files.copy(in, destination.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (Exception e) {
            status = DownloadManager.STATUS_FAILED;
        }
        shadowOf(request).setStatus(status);
        // The broadcast carries the id, so a receiver can look up the status just set.
        context.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        return request;
    }

    /** Prints the views that have an id of the app or a text, as a person would see them. */
    static void print(View view, String indent) {
        // Views that are invisible or gone, and everything under them, are skipped.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Ids of the app's own resources have 0x7f as their top byte. Framework ids and ids from
        // View.generateViewId are left unnamed, so no name lookup is tried for them.
        String name = view.getId() >>> 24 == 0x7f ? " #" + view.getResources().getResourceEntryName(view.getId()) : "";
        CharSequence text = view instanceof TextView ? ((TextView) view).getText() : "";
        // An image view prints its drawable's intrinsic size in place of text, for example 'image
        // 60x20'.
        if (view instanceof ImageView && ((ImageView) view).getDrawable() != null) {
            Drawable image = ((ImageView) view).getDrawable();
            text = "image " + image.getIntrinsicWidth() + "x" + image.getIntrinsicHeight();
        }
        // A view with neither an app id nor text prints nothing itself, but its children are still
        // walked, each level indented two more spaces.
        if (!name.isEmpty() || text.length() > 0) {
            System.out.println(indent + view.getClass().getSimpleName() + name + (text.length() > 0 ? " \"" + text + "\"" : ""));
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), indent + "  ");
            }
        }
    }

    @Test
    public void run() throws Exception {
        // With no properties set, the run calls getX5CoreInfo with an empty JSON object.
        String call = System.getProperty("call", "getX5CoreInfo");
        String input = System.getProperty("input", "{}");
        // the person has allowed what the app asks for
        shadowOf(host.getApplication()).grantPermissions(Manifest.permission.INTERNET,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // getX5CoreInfo prints and returns at once; the other calls go on to watch the host for
        // screens it starts.
        switch (call) {
            case "getX5CoreInfo":
                System.out.println("returns " + module.getX5CoreInfo());
                return;
            case "openFile":
                module.openFile(JSON.parseObject(input), null);
                break;
            case "openFileBS":
                module.openFileBS(JSON.parseObject(input), null);
                break;
            case "PDFActivity.start":
                PDFActivity.start(host, input);
                break;
            default:
                throw new IllegalArgumentException("unknown call " + call);
        }
        ActivityController<? extends Activity> screen = null;
        boolean downloaded = false;
        // Watches for the 'seconds' property (10 by default) in total, in passes of 200 ms each.
        long end = System.currentTimeMillis() + Long.getLong("seconds", 10) * 1000;
        while (System.currentTimeMillis() < end) {
            idleUntil(() -> false, 200);
            ShadowActivity.IntentForResult next = shadowOf(host).peekNextStartedActivityForResult();
            Intent started = next == null ? null : next.intent;
            // An intent with no component targets another app, so it is printed and removed rather
            // than launched.
            if (started != null && started.getComponent() == null) {
                System.out.println("started " + shadowOf(host).getNextStartedActivityForResult().intent + " " + started.getExtras());
            } else if (started != null) {
                // launch takes this start. A later start replaces screen, so only the last screen
                // opened is printed and closed.
                screen = launch();
                System.out.println("opened " + started.getComponent().getShortClassName() + " " + started.getExtras());
            }
            // PDFActivity asks DownloadManager for its file; the downloaded flag lets the fake
            // service serve one request only.
            if (screen != null && screen.get() instanceof PDFActivity
                    && shadowOf(host.getSystemService(DownloadManager.class)).getRequestCount() > 0 && !downloaded) {
                System.out.println("downloaded " + shadowOf(download(host)).getDestination());
                downloaded = true;
            }
        }
        if (screen != null) {
            System.out.println("the screen shows:");
            // The whole window is printed, starting from its decor view.
            print(screen.get().getWindow().getDecorView(), "  ");
        }
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("dialog:");
            print(dialog.getWindow().getDecorView(), "  ");
        }
        System.out.println("latest toast: " + ShadowToast.getTextOfLatestToast());
        if (screen != null) {
            // close hands the result to the module, so the printed events include any it fired
            // then.
            close(screen);
            System.out.println("closed " + screen.get().getLocalClassName() + "; global events: " + events);
        }
    }
}
