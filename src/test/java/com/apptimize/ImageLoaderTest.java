package com.apptimize;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Method;
import java.net.URI;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import sdkserver.SdkServer;

@RunWith(RobolectricTestRunner.class)
public class ImageLoaderTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private SdkServer server;
    private ExecutorService service;
    private ImageLoader loader;
    private byte[] png;
    private int callbacks;

    @Before
    public void setUp() throws Exception {
        server = new SdkServer();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Bitmap.createBitmap(3, 2, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        png = out.toByteArray();
        server.serve("/a.png", png);
        loader = newLoader();
    }

    @After
    public void tearDown() {
        server.close();
        service.shutdownNow();
    }

    private ImageLoader newLoader() {
        if (service != null) {
            service.shutdownNow();
        }
        service = Executors.newSingleThreadExecutor();
        return new ImageLoader(context, new ActivityTracker2(), service, new LoaderOptions(), new CacheConfig());
    }

    /** What enqueue does for URIs; each scheme is unsupported there, as the scheme names are hidden (empty). */
    private void enqueue(URI... uris) throws Exception {
        Method enqueue = ImageLoader.class.getDeclaredMethod("enqueue", List.class, Runnable.class);
        enqueue.setAccessible(true);
        enqueue.invoke(loader, List.of(uris), (Runnable) () -> callbacks++);
    }

    /** Loads as enqueue does for a supported scheme, and waits for the load and the main thread. */
    private void load(URI uri) throws Exception {
        loader.loader.load(uri, 1);
        service.submit(() -> { }).get(5, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void prefetchFindsNoImagesUnderTheHiddenKeysAndCallsBackAtOnce() throws Exception {
        // a named value is read from the key "": an image's JSON there makes the name that JSON, not a scheme;
        // no value there makes the name "" but gives the image converter null, which it refuses
        List<ExperimentBundle> bundles = List.of(new ExperimentBundle(List.of(
                new Experiment(new JSONObject("{\"\":{\"\":\"" + server.getUrl() + "/a.png\"}}")),
                new Experiment(new JSONObject())), List.of()));
        loader.fetch(bundles, () -> callbacks++);
        assertEquals(1, callbacks);
        assertTrue(loader.isCached(bundles));
        loader.executeOnMain(Configs.withExperiments(), () -> callbacks++);
        assertEquals(2, callbacks);
        assertTrue(server.getRequests().isEmpty());
    }

    @Test
    public void downloadsAndDecodesImagesKeepsThemOnDiskAndCompletesTheGeneration() throws Exception {
        URI http = URI.create(server.getUrl() + "/a.png");
        URI data = URI.create("data:image/png;base64," + Base64.encode(png));
        enqueue(http, data);
        load(http);
        assertEquals(0, callbacks);
        load(data);
        assertEquals(1, callbacks);
        assertTrue(loader.drawables.containsKey(http) && loader.drawables.containsKey(data));
        // kept on disk: a new loader serves them without a download
        loader = newLoader();
        assertEquals(3, loader.loader.getCachedBitmap(http).getWidth());
        assertNotNull(loader.loader.getCachedBitmap(data));
        load(http);
        assertEquals(List.of("GET /a.png"), server.getRequests());
    }

    @Test
    public void aDashboardImageIsStoredButNotDeliveredUnrequested() throws Exception {
        // the data and the URI are both read from the key "": the base-64 text is taken as the URI too
        String encoded = Base64.encode(png);
        URI uri = new URI(encoded);
        loader.onResponse(new JSONObject().put("", encoded));
        assertNotNull(loader.loader.getCachedBitmap(uri));
        // only enqueue requests a dashboard image, for the scheme "", which no URI has
        assertFalse(loader.drawables.containsKey(uri));
    }

    @Test
    public void unsupportedSchemesBadDataAndFailedDownloadsLoadNothing() throws Exception {
        URI ftp = URI.create("ftp://localhost/a.png");
        URI unknown = URI.create("unknown:a.png");
        URI badData = URI.create("data:image/png;base64,not-base64");
        URI failing = URI.create(server.getUrl() + "/a.png");
        server.setStatus(500);
        enqueue(ftp, unknown, badData, failing);
        for (URI uri : List.of(unknown, badData, failing)) {
            load(uri);
            assertNull(loader.loader.getCachedBitmap(uri));
        }
        loader.onResponse(new JSONObject().put("", "not-base64"));
        assertEquals(0, callbacks);
        assertTrue(loader.drawables.isEmpty());
        assertEquals(List.of("GET /a.png"), server.getRequests());
    }
}
