/*
 * Persists a set of registered values to an attribute database and restores them. Each register
 * call pairs a Callback, which parses stored text into a typed value, with a Factory, which
 * supplies the storage key and gets or sets the live value. flush reads every key in one read
 * transaction and then passes each text to loadValue. saveValues turns the current values into
 * strings under the request handler's lock and writes them in one write transaction; scheduleSave
 * defers that work through a scheduler task. After disable, flush and saveValues return without
 * doing anything.
 */
package com.apptimize;

import android.os.StrictMode;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ExperimentStore2
{
    private final String logTag = ExperimentStore2.class.getSimpleName();
    /**
     * Scheduler task wrapping a SaveTask for this store; scheduleSave arms it with a delay.
     */
    private final DelayedTask timer;
    private CacheConfig apptimizeContext;
    private final RequestHandler requestHandler;
    /**
     * Registration order is the order in which flush and saveValues visit entries; duplicate keys
     * are not rejected, and in saveValues the later entry's value for a key wins.
     */
    private List<ExperimentEntry<?>> entries = new ArrayList<>();
    /**
     * Set only by disable, and never cleared here.
     */
    private boolean stopped = false;
    private final ExecutorHolder2 executorHolder;

    /**
     * Shared parsers for JSON object, JSON array and long values, created once in the static
     * initializer; they can be passed to register.
     */
    public static Callback<JSONObject> objectCallback;
    public static Callback<JSONArray> arrayCallback;
    public static Callback<Long> longCallback;

    /**
     * Log message prefixes filled by decode in the static initializer: index 0 is used for save
     * errors, 1 for JSON parse errors and 2 for number parse errors.
     */
    private static final String[] strings;

    static
    {
        String[] encoded = { "", "", "" };
        strings = new String[ encoded.length ];
        for ( int i = 0; i < encoded.length; i++ )
        {
            strings[ i ] = decode( encoded[ i ] );
        }
        objectCallback = new JsonObjectCallback();
        arrayCallback = new JsonArrayCallback();
        longCallback = new LongCallback();
    }

    // XOR-decodes a string with a repeating five-value key
    private static String decode( String value )
    {
        char[] chars = value.toCharArray();
        for ( int i = 0; i < chars.length; i++ )
        {
            int key;
            // The key cycles with i % 5, so characters 0, 5 and 10 share the first key and
            // character 7 uses the third.
            switch ( i % 5 )
            {
                case 0:
                    key = 17;
                    break;
                case 1:
                    key = 13;
                    break;
                case 2:
                    key = 37;
                    break;
                case 3:
                    key = 38;
                    break;
                default:
                    key = 122;
                    break;
            }
            chars[ i ] = ( char ) ( chars[ i ] ^ key );
        }
        // Interning lets equal decoded strings share one instance.
        return new String( chars ).intern();
    }

    public ExperimentStore2( RequestHandler requestHandler, ExecutorHolder2 executorHolder, CacheConfig apptimizeContext )
    {
        this.requestHandler = requestHandler;
        this.executorHolder = executorHolder;
        this.apptimizeContext = apptimizeContext;
        // The save task is created here, so the context's scheduler must already be available at
        // construction.
        this.timer = apptimizeContext.getScheduler().createTask( new SaveTask( this ) );
    }

    /**
     * Appends to the entry list without checking for an existing key; the stored value is loaded
     * on the next flush, not here.
     */
    public <T> void register( Callback<T> callback, Factory<T> factory )
    {
        ExperimentEntry<T> entry = new ExperimentEntry<>();
        entry.callback = callback;
        entry.factory = factory;
        this.entries.add( entry );
    }

    public void flush()
    {
        int mode = ConfigFlags.mode;
        if ( this.stopped )
        {
            return;
        }

        Map<String, String> values = new HashMap<>();
        // Disk access is allowed on this thread for the database read, and the previous policy is
        // restored in the outer finally even if the read throws.
        StrictMode.ThreadPolicy policy = StrictMode.allowThreadDiskWrites();
        try
        {
            AttributeReader reader = this.executorHolder.getDatabase().beginRead();

            try
            {
                for ( ExperimentEntry<?> entry : this.entries )
                {
                    String value = reader.getAttribute( entry.factory.getKey() );
                    // Whatever getAttribute returns, including null, is kept; a null later makes
                    // loadValue pass null to setValue.
                    values.put( entry.factory.getKey(), value );
                    if ( mode != 0 )
                    {
                        // With ConfigFlags.mode at 0 the loop visits every entry.
                        break;
                    }
                }

                // Reached only when every read succeeded; if a read throws, end still runs in the
                // finally without this call.
                reader.markSuccessful();

            }
            finally
            {
                reader.end();
            }
        }
        finally
        {
            StrictMode.setThreadPolicy( policy );
        }

        // Parsing happens only after reader.end, so the read transaction is already closed before
        // any callback runs.
        for ( ExperimentEntry<?> entry : this.entries )
        {
            this.loadValue( values.get( entry.factory.getKey() ), entry );
            if ( mode != 0 )
            {
                break;
            }
        }
    }

    /**
     * Parses the stored text with the entry's callback and assigns the result to the factory; null
     * text sets null without calling the parser. A JSON or number parse failure is logged with the
     * key, and because setValue is skipped, the factory keeps its current value.
     */
    private <T> void loadValue( String value, ExperimentEntry<T> entry )
    {
        try
        {
            T attrValue = null;

            if ( value != null )
            {
                attrValue = entry.callback.parse( value );
            }

            entry.factory.setValue( attrValue );
        }
        catch ( JSONException ex )
        {
            Logger.error( this.logTag, strings[ 1 ] + entry.factory.getKey(), ex );
        }
        catch ( NumberFormatException ex )
        {
            Logger.error( this.logTag, strings[ 2 ] + entry.factory.getKey(), ex );
        }

    }

    /**
     * Works in two phases: values are turned into strings while holding the request handler's
     * monitor, then the map is written in a single write transaction after the lock is released,
     * so disk work is kept outside the lock.
     */
    final void saveValues()
    {
        int mode = ConfigFlags.mode;
        if ( this.stopped )
        {
            return;
        }
        // When storage is disabled in the context state, the save is skipped entirely; remove and
        // scheduleSave make the same check.
        if ( !this.apptimizeContext.getState().isStorageEnabled() )
        {
            return;
        }

        Map<String, String> stringMap = new HashMap<>();

        synchronized ( this.requestHandler )
        {
            for ( ExperimentEntry<?> entry : this.entries )
            {
                // An entry flagged for removal gets a null value, which the write phase turns into
                // removeAttribute; with mode 0 the loop then moves straight on to the next entry.
                if ( entry.factory.shouldRemove() )
                {
                    stringMap.put( entry.factory.getKey(), null );
                    if ( mode == 0 )
                    {
                        continue;
                    }
                }

                try
                {
                    Object entryObject = entry.factory.getValue();
                    if ( entryObject == null )
                    {
                        // A null value is also recorded as null, so the stored attribute is
                        // removed rather than left holding an older value.
                        stringMap.put( entry.factory.getKey(), null );
                        if ( mode != 0 )
                        {
                            stringMap.put( entry.factory.getKey(), entryObject.toString() );
                        }
                    }
                    else
                    {
                        stringMap.put( entry.factory.getKey(), entryObject.toString() );
                    }
                }
                catch ( JSONException ex )
                {
                    // A value that fails to serialize is logged, reported as
                    // ATTRIBUTE_SERIALIZATION and given no map entry, so its stored attribute
                    // stays as it was.
                    Logger.error( this.logTag, strings[ 0 ] + entry.factory.getKey(), ex );
                    this.apptimizeContext.getReporter().report( ErrorCode.ATTRIBUTE_SERIALIZATION, new AttributeErrorReport( this, entry, ex ) );
                }

                if ( mode != 0 )
                {
                    break;
                }
            }
        }

        StrictMode.ThreadPolicy policy = StrictMode.allowThreadDiskWrites();
        try
        {
            AttributeWriter writer = this.executorHolder.getDatabase().beginWrite();

            try
            {
                // Example with mode 0: a map of a to "1" and b to null sets a, removes b, then
                // marks the writer successful once.
                for ( Map.Entry<String, String> attribute : stringMap.entrySet() )
                {
                    if ( attribute.getValue() != null )
                    {
                        writer.setAttribute( attribute.getKey(), attribute.getValue() );
                        if ( mode == 0 )
                        {
                            continue;
                        }
                    }

                    writer.removeAttribute( attribute.getKey() );
                    if ( mode != 0 )
                    {
                        break;
                    }
                }

                writer.markSuccessful();
                // Called only after every write has succeeded and before end; a failing write
                // skips both this call and markSuccessful.
                this.requestHandler.onValuesSaved();
            }
            finally
            {
                writer.end();
            }
        }
        finally
        {
            StrictMode.setThreadPolicy( policy );
        }
    }

    /**
     * Removes one key in its own write transaction, regardless of the registered entries and of
     * the stopped flag.
     */
    public void remove( String key )
    {
        if ( this.apptimizeContext.getState().isStorageEnabled() )
        {
            StrictMode.ThreadPolicy policy = StrictMode.allowThreadDiskWrites();

            try
            {
                AttributeWriter writer = this.executorHolder.getDatabase().beginWrite();

                try
                {
                    writer.removeAttribute( key );
                    writer.markSuccessful();
                }
                finally
                {
                    writer.end();
                }
            }
            finally
            {
                StrictMode.setThreadPolicy( policy );
            }

        }
    }

    public void scheduleSave( long delayMillis )
    {
        // When storage is disabled nothing happens; otherwise the SaveTask built in the
        // constructor is scheduled after delayMillis.
        if ( this.apptimizeContext.getState().isStorageEnabled() )
        {
            this.timer.schedule( delayMillis );
        }

    }

    public void scheduleDefaultSave()
    {
        // The default delay is 2000 ms, or two seconds.
        this.scheduleSave( 2000L );
    }

    public void disable()
    {
        this.stopped = true;
    }
}
