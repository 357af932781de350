package com.alviro.sdk;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.alviro.example.HostWebView;
import com.alviro.stubs.AdServer;

import org.junit.Assert;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import static org.robolectric.Shadows.shadowOf;

/**
 * Base of the tests: one ad server stand-in for the whole run, serving a folder that each test
 * starts from the example's ad set (stubs/ads) and may change; the host's WebView part on.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = HostWebView.class)
public abstract class Host {

    static AdServer server;
    static File folder;

    @Before
    public void startServer() throws Exception {
        if (server == null) {
            folder = Files.createTempDirectory("ads").toFile();
            server = new AdServer(0, folder);
            server.start();
        }
        SDK.AD_SERVER_URL = server.baseUrl();
        for (File f : folder.listFiles()) {
            f.delete();
        }
        for (File f : new File("stubs/ads").listFiles()) {
            Files.copy(f.toPath(), new File(folder, f.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        server.clearRequests();
        HostWebView.scripts.clear();
    }

    /** Serves content under name, or stops serving name when content is null. */
    static void serve(String name, String content) throws IOException {
        File file = new File(folder, name);
        if (content == null) {
            file.delete();
        } else {
            Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
        }
    }

    /** Runs the main Looper, as the SDK's pool threads answer through it, until done is true. */
    static void idleUntil(Callable<Boolean> done) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.call()) {
                return;
            }
            Assert.assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(10);
        }
    }

    /** Idles until the stand-in got a request whose line contains part. */
    static void awaitRequest(final String part) throws Exception {
        idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                for (String line : server.requests()) {
                    if (line.contains(part)) {
                        return true;
                    }
                }
                return false;
            }
        });
    }

    /** All views of a type under root, depth first. */
    static <T extends View> List<T> all(View root, Class<T> type) {
        List<T> found = new ArrayList<>();
        if (type.isInstance(root)) {
            found.add(type.cast(root));
        }
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            found.addAll(all(((ViewGroup) root).getChildAt(i), type));
        }
        return found;
    }

    /** The first view of a type under root, or null. */
    static <T extends View> T find(View root, Class<T> type) {
        List<T> found = all(root, type);
        return found.isEmpty() ? null : found.get(0);
    }

    /** The host's part of the first WebView under root: the creative's page. */
    static HostWebView page(View root) {
        return (HostWebView) Shadow.extract(find(root, WebView.class));
    }

    /** Lets the pool threads and the main Looper settle: requests in flight get answered. */
    static void settle() throws Exception {
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }
}
