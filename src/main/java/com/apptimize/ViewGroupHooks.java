/*
 * Registers one ChildViewHook on selected single-View methods of ViewGroup while it is being
 * constructed, keeping the host's activity tracker. Methods are found by name with
 * getDeclaredMethod and passed to AgentState.registerIfAbsent. Which names are registered depends
 * on the platform version: below ICE_CREAM_SANDWICH none are; from there up to M, with
 * Interceptor.mode at 0, two are; from M on, a different two are.
 */
package com.apptimize;

import android.os.Build;
import android.view.View;
import android.view.ViewGroup;

public class ViewGroupHooks
{
    Interceptor host;

    /**
     * Taken from the host before installHooks runs, so it is already set when any hook is
     * registered.
     */
    ActivityTracker2 tracker;

    static final String TAG;

    /**
     * Method names at indices 0, 1, 3 and 4 and a log message at index 2, filled by decode.
     */
    private static final String[] strings;

    static
    {
        String[] encoded = { "", "", "", "", "" };
        strings = new String[ encoded.length ];
        for ( int i = 0; i < encoded.length; i++ )
        {
            strings[ i ] = decode( encoded[ i ] );
        }
        TAG = ViewGroupHooks.class.getSimpleName();
    }

    // XOR-decodes a string with a repeating five-value key
    private static String decode( String value )
    {
        char[] chars = value.toCharArray();
        for ( int i = 0; i < chars.length; i++ )
        {
            int key;
            // For example, character 6 gives i % 5 = 1 and so uses the second key.
            switch ( i % 5 )
            {
                case 0:
                    key = 25;
                    break;
                case 1:
                    key = 73;
                    break;
                case 2:
                    key = 89;
                    break;
                case 3:
                    key = 80;
                    break;
                default:
                    key = 78;
                    break;
            }
            chars[ i ] = ( char ) ( chars[ i ] ^ key );
        }
        return new String( chars ).intern();
    }

    public ViewGroupHooks( Interceptor host )
    {
        this.host = host;
        tracker = host.getActivityTracker();
        // Hooks are installed during construction, so both fields must be assigned first.
        installHooks();
    }

    private void installHooks()
    {
        try
        {

            // This single hook instance is shared by every registered method.
            ChildViewHook hook = new ChildViewHook( this, null );
            if ( Build.VERSION.SDK_INT < Build.VERSION_CODES.M )
            {
                if ( Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH )
                {
                    return;
                }

                AgentState.registerIfAbsent( ViewGroup.class.getDeclaredMethod(strings[4], new Class[]{ View.class }), hook );
                AgentState.registerIfAbsent( ViewGroup.class.getDeclaredMethod(strings[0], new Class[]{ View.class }), hook );

                // With Interceptor.mode at 0, versions below M stop after these two; otherwise
                // execution continues to the two below.
                if ( Interceptor.mode == 0 )
                {
                    return;
                }
            }

            AgentState.registerIfAbsent( ViewGroup.class.getDeclaredMethod(strings[1], new Class[]{ View.class }), hook );
            AgentState.registerIfAbsent( ViewGroup.class.getDeclaredMethod(strings[3], new Class[]{ View.class }), hook );

        }
        catch ( NoSuchMethodException e )
        {
            // A missing method stops further registration and is only logged, and methods
            // registered before it stay registered.
            Logger.error( TAG, strings[2], e );
        }
    }
}
