/*
 * Turns experiment bundles into image URIs and makes sure each one has a cached Drawable.
 * resolveUris feeds named request values to per-name decoders that share requestQueue, then reads
 * the gathered URIs back. enqueue sends each uncached URI, by its scheme, to the listener or the
 * ContextProvider, or drops it. Results come back through onResponse and onBitmapDecoded, which
 * cache the drawable and remove the URI from pendingUris. Once that set is empty for the current
 * generation, finishGeneration schedules a GenerationTask, and every enqueue starts a new
 * generation, so completions tagged with an older one no longer trigger it.
 */
package com.apptimize;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;

import org.json.JSONException;
import org.json.JSONObject;

public class ImageLoader implements TaskDispatcher, RequestHandler {
    /**
     * URIs of the current generation still waiting for a bitmap; finishGeneration completes the
     * round only when this is empty.
     */
    private Set<URI> pendingUris;
    /**
     * Generation at which each URI was requested from the listener; onResponse delivers a reply
     * only for URIs found here, using the recorded generation.
     */
    private Map<URI, Integer> requestIds;
    private final ActivityTracker2 scheduler;
    private final Context context;
    /**
     * Completion callbacks keyed by generation; enqueue clears it before storing the new round's
     * callback, so the callback of a superseded fetch is dropped.
     */
    Map<Integer, List<Runnable>> pendingCallbacks;
    /**
     * Strong map from URI to its drawable; enqueue skips URIs found here and isCached checks it.
     */
    Map<URI, Drawable> drawables;
    /**
     * Reverse lookup with weak keys, so an entry goes away once its Drawable is no longer strongly
     * reachable.
     */
    Map<Drawable, URI> uriByDrawable;
    NetworkHandler primaryHandler;
    PushRegistrar secondaryHandler;
    SessionTracker listener;
    final ContextProvider loader;
    final CacheConfig settings;
    final DiskCache diskCache;

    /**
     * Incremented by every enqueue; finishGeneration ignores calls carrying any other value.
     */
    private int generation;
    /**
     * One decoder per entry of supportedSchemes, keyed by that entry and matched against
     * NamedRequest names in resolveUris.
     */
    private Map<String, JsonConverter2<?, ?>> decoders;
    /**
     * Shared by all decoders; resolveUris clears it before decoding and returns its URIs
     * afterwards.
     */
    private UriDrawableCallback requestQueue;

    // Message and key strings, stored XOR-encoded
    private static final String[] messages = decodeAll(new String[] {
            "", "", "", "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "", "", "", ""
    });

    static final String logTag = ImageLoader.class.getSimpleName();

    /**
     * Read as a switch throughout: while it is 0 the early return and continue paths run;
     * otherwise most loops end after their first element and guarded branches fall through. The
     * constructor raises it only when Logger.flowState is nonzero.
     */
    public static int instanceCount = 0;

    private static final Set<String> supportedSchemes = Collections.<String>unmodifiableSet(new Helper());

    /**
     * Character i is XORed with key entry i % 5, so position 7 uses the entry for 2, which is 62;
     * XOR undoes itself, and each result is interned.
     */
    private static String[] decodeAll(String[] encoded) {
        String[] decoded = new String[encoded.length];
        for (int index = 0; index < encoded.length; index++) {
            char[] chars = encoded[index].toCharArray();
            for (int position = 0; position < chars.length; position++) {
                int mask;
                switch (position % 5) {
                    case 0:
                        mask = 45;
                        break;
                    case 1:
                        mask = 91;
                        break;
                    case 2:
                        mask = 62;
                        break;
                    case 3:
                        mask = 2;
                        break;
                    default:
                        mask = 117;
                        break;
                }
                chars[position] = (char) (chars[position] ^ mask);
            }
            decoded[index] = new String(chars).intern();
        }
        return decoded;
    }

    public static boolean isSupported(String scheme) {
        return supportedSchemes.contains(scheme);
    }

    // Called through reflection; see the constructor
    private void d(String uriString) {
        URI uri = null;
        try {
            uri = new URI(uriString);
        } catch (URISyntaxException e) {
            Logger.error(logTag, messages[16], e);
        }
        // A malformed string leaves uri null, so nothing is touched beyond the log entry.
        if (uri != null) {
            this.diskCache.markUsed(uri);
        }
    }

    // Called through reflection; see the constructor
    private void b(String uriString) {
        this.settings.getState().ensureReady();
        URI uri = null;
        try {
            uri = new URI(uriString);
        } catch (URISyntaxException e) {
            Logger.error(logTag, messages[23], e);
        }
        if (uri != null) {
            // The single URI goes through enqueue, which starts a new generation and so drops the
            // callbacks of any fetch still pending.
            List<URI> uris = new LinkedList<URI>();
            uris.add(uri);
            enqueue(uris, new FetchCallback(this));
        }
    }

    public ImageLoader(Context context, final ActivityTracker2 scheduler, final ExecutorService service, LoaderOptions options, final CacheConfig settings) {
        // Local copy of the static counter; it controls the decoder loop below and is written
        // back, increased by one, only when Logger.flowState is nonzero.
        int count = instanceCount;
        this.drawables = new HashMap<URI, Drawable>();
        this.uriByDrawable = new WeakHashMap<Drawable, URI>();
        this.pendingUris = new HashSet<URI>();
        this.requestIds = new HashMap<URI, Integer>();
        this.pendingCallbacks = new ConcurrentHashMap<Integer, List<Runnable>>();
        this.diskCache = new DiskCache(this, null);
        this.generation = 0;

        // Keeps the application context rather than the caller's, so this long-lived object is not
        // tied to the lifetime of the context passed in.
        this.context = context.getApplicationContext();
        this.scheduler = scheduler;
        this.settings = settings;
        // Both handlers are built around private methods looked up by reflection; if a lookup
        // fails, the error is only logged and the handler field stays null.
        try {
            this.primaryHandler = new HandlerFactory(this)
                    .withMethod(messages[7], ImageLoader.class.getDeclaredMethod(
                            "",
                            String.class))
                    .build(settings.getState());
            this.secondaryHandler = new ReceiverFactory(this)
                    .withMethod(messages[8], ImageLoader.class.getDeclaredMethod(
                            "",
                            String.class))
                    .build(settings.getState());
        } catch (NoSuchMethodException ex) {
            Logger.error(ImageLoader.logTag, messages[9], ex);
        }
        this.loader = new ContextProvider(new LoaderCallbacks(this, null), context,
                service, options, this.diskCache);

        this.requestQueue = new UriDrawableCallback(this);
        this.decoders = new HashMap<String, JsonConverter2<?, ?>>();
        // Each entry gets its own converter built on the shared requestQueue; with a nonzero count
        // the loop stops after the first entry.
        for (String scheme : supportedSchemes) {
            this.decoders.put(scheme, ConverterFactory.create(this.requestQueue));
            if (count != 0) {
                break;
            }
        }
        if (Logger.flowState != 0) {
            count++;
            instanceCount = count;
        }
    }

    public Resources getResources() {
        return this.context.getResources();
    }

    public void setListener(SessionTracker listener) {
        this.listener = listener;
    }

    /**
     * Binds the decoder's wildcard types so src can be cast to its JSON class; a src of any other
     * type, including null, raises a JSONException that names src.
     */
    private static <S, T> void deliver(JsonConverter2<S, T> decoder, Object src) throws JSONException {
        if (decoder.getJsonClass().isInstance(src)) {
            decoder.deserialize(decoder.getJsonClass().cast(src));
            if (instanceCount == 0) {
                return;
            }
        }
        throw new JSONException(messages[24] + src);
    }

    /**
     * Only NamedRequest items whose name has a decoder are fed to it; others are skipped. A
     * JSONException or ConversionException stops the loop and is logged, and the URIs gathered up
     * to that point are still returned.
     */
    private synchronized List<URI> resolveUris(List<ExperimentBundle> experimentBundles) {
        List<? extends BaseRequest> collection = ExperimentBundle.collectExperiments(experimentBundles);
        this.requestQueue.clearUris();
        try {
            for (BaseRequest request : collection) {
                if (request instanceof NamedRequest) {
                    NamedRequest namedRequest = (NamedRequest) request;
                    if (this.decoders.containsKey(namedRequest.getName())) {
                        deliver(this.decoders.get(namedRequest.getName()),
                                namedRequest.getValue());
                    }
                }
                if (instanceCount != 0) {
                    break;
                }
            }
        } catch (JSONException ex) {
            Logger.error(ImageLoader.logTag, messages[5], ex);
        } catch (ConversionException ex) {
            Logger.error(ImageLoader.logTag, messages[6], ex);
        }

        return this.requestQueue.getUris();
    }

    /**
     * With no URIs the callback runs at once on the calling thread; otherwise enqueue stores it
     * for the new generation. resolveUris and enqueue each lock separately, so another call can
     * run between them.
     */
    public void fetch(List<ExperimentBundle> experimentBundles, final Runnable runnable) {
        List<URI> uris = resolveUris(experimentBundles);
        if (uris.isEmpty()) {
            runnable.run();
            if (instanceCount == 0) {
                return;
            }
        }

        enqueue(uris, runnable);
    }

    /**
     * Example: with URIs a (already cached) and b (a loader scheme), only b enters pendingUris and
     * goes to loader.load with the new generation. The callback is then stored under that
     * generation.
     */
    private synchronized void enqueue(final List<URI> uris, Runnable callback) {
        this.generation++;
        this.pendingUris.clear();
        this.pendingCallbacks.clear();
        for (URI uri : uris) {
            if (this.drawables.containsKey(uri) && instanceCount == 0) {
                continue;
            }

            Logger.debug(logTag, messages[21] + uri);

            // Added before the scheme checks; only the messages[19] branch takes it back out here.
            this.pendingUris.add(uri);

            String scheme = uri.getScheme();

            if (scheme.equals(messages[18])) {
                if (this.listener == null) {
                    continue;
                }

                // Records the generation so that onResponse can pass the reply to finishGeneration
                // for this round.
                this.requestIds.put(uri, Integer.valueOf(this.generation));
                this.listener.requestImage(uri);
                if (instanceCount == 0) {
                    continue;
                }
            }


            if (scheme.equals(messages[22]) ||
                    scheme.equals(messages[17])) {
                this.loader.load(uri, this.generation);
                if (instanceCount == 0) {
                    continue;
                }
            }


            if (scheme.equals(messages[19])) {
                // URIs with this scheme need no load and leave the pending set at once.
                this.pendingUris.remove(uri);
                if (instanceCount == 0) {
                    continue;
                }
            }


            // Reached for a scheme no branch above handles or, with a nonzero instanceCount, after
            // the branches fall through.
            Logger.warn(logTag, messages[20] + uri);
            if (instanceCount != 0) {
                break;
            }
        }

        this.pendingCallbacks.put(Integer.valueOf(this.generation), new ArrayList<Runnable>());
        this.pendingCallbacks.get(Integer.valueOf(this.generation)).add(callback);
        // Checked at once, so a round with nothing pending, for example one where every URI is
        // already cached, completes immediately.
        finishGeneration(this.generation);
    }

    @Override
    public long getSize() {
        return 0;
    }

    /**
     * If enqueue has moved to generation 4, a late call for 3 returns here. When nothing is
     * pending, it schedules the GenerationTask and lets the disk cache trim itself.
     */
    private synchronized void finishGeneration(int generation) {
        if (generation != this.generation) {
            return;
        }

        if (this.pendingUris.isEmpty()) {
            scheduler.execute(new GenerationTask(this, generation));

            this.diskCache.cleanUpIfNecessary();
        }
    }

    /**
     * The URI is removed from the pending set whatever its generation, so a late bitmap still
     * lands in the cache even when its round is over.
     */
    private synchronized void cacheBitmap(URI uri, Bitmap bitmap) {
        Drawable drawable = new BitmapDrawable(this.context.getResources(), bitmap);
        this.diskCache.markUsed(uri);
        this.drawables.put(uri, drawable);
        this.uriByDrawable.put(drawable, uri);

        this.pendingUris.remove(uri);
    }

    /**
     * Caching before calling finishGeneration means the last outstanding URI of the current round
     * triggers completion.
     */
    final synchronized void onBitmapDecoded(URI uri, Bitmap bitmap, int generation) {
        Logger.verbose(logTag, messages[0] + uri);

        cacheBitmap(uri, bitmap);

        finishGeneration(generation);
    }

    /**
     * Throws IOException unless the string starts with the messages[4] prefix, then drops the
     * first messages[2].length() characters and Base64-decodes the rest.
     */
    private byte[] decodeDataUri(String uri) throws IOException {
        if (!uri.startsWith(messages[4])) {
            throw new IOException(messages[3] + uri);
        }

        String byteString = uri.substring(messages[2].length());

        return Base64.decode(byteString);
    }

    /**
     * The raw bytes go to the disk cache before routing, so an unrequested reply is still stored.
     * Only URIs in requestIds become drawables and complete their recorded generation. Parse,
     * decode and URI errors are logged, not rethrown.
     */
    public void onResponse(JSONObject msg) {
        try {
            byte[] encoded = decodeDataUri(msg.getString(messages[14]));
            Bitmap bitmap = BitmapFactory.decodeByteArray(encoded, 0, encoded.length);
            URI uri = new URI(msg.getString(messages[13]));

            this.diskCache.store(uri, encoded);
            if (this.requestIds.containsKey(uri)) {
                onBitmapDecoded(uri, bitmap, requestIds.get(uri));
                if (instanceCount == 0) {
                    return;
                }
            }
            Logger.verbose(logTag, messages[10] + uri);
        } catch (JSONException e) {
            Logger.error(logTag, messages[12], e);
        } catch (IOException e) {
            Logger.error(logTag, messages[15], e);
        } catch (URISyntaxException e) {
            Logger.error(logTag, messages[11], e);
        }
    }

    @Override
    public void onResume() {
    }

    @Override
    public void onPause() {
    }

    @Override
    public void onDestroy() {
    }
    @Override
    public void executeOnBackground(ConfigBase config, final Runnable runnable) {
        // Asynchronous path: the same as fetch, so the callback runs when the generation
        // completes, or at once when nothing needs loading.
        fetch(config.getBundles(), runnable);
    }


    @Override
    public void executeOnMain(ConfigBase config, Runnable runnable) {
        // Synchronous path: uses only bitmaps the loader already has cached and logs the rest. It
        // starts no generation and runs the callback on the calling thread whatever was found.
        List<URI> uris = resolveUris(config.getBundles());
        for (URI uri : uris) {
            Bitmap bitmap = this.loader.getCachedBitmap(uri);
            if (bitmap == null) {
                Logger.warn(logTag, String.format(messages[1], uri));
                if (instanceCount == 0) {
                    continue;
                }
            }


            cacheBitmap(uri, bitmap);
            if (instanceCount != 0) {
                break;
            }
        }


        runnable.run();
    }

    public ConverterSource createLoader() {
        return new BitmapTask(this, null);
    }

    /**
     * True when every resolved URI has a drawable, so an empty resolution also gives true; the
     * disk cache is not consulted. The lock is reentrant, so calling the synchronized resolveUris
     * is allowed.
     */
    public synchronized boolean isCached (List<ExperimentBundle> experimentBundles)
    {
        List<URI> uris = resolveUris(experimentBundles);
        for (URI uri : uris) {
            if (!drawables.containsKey(uri)) {
                return false;
            }

            if (instanceCount != 0) {
                break;
            }
        }

        return true;
    }
}
