/*
 * Installs method hooks by calling static methods, looked up by name on a target class, through
 * reflection. checkAvailable must succeed first: it caches the hook method, which takes a Class,
 * an int, an Object and an int, then asks a second static method to accept HookProbe's class key
 * and source, and returns that Boolean. hook then prepares HookEnvironment and passes a method's
 * declaring class, its index, the method itself and a hook index to the cached method. Failures
 * are logged through the context's reporter instead of being thrown to callers.
 */
package com.apptimize;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class ReflectionHook implements MethodHooker
{
    private static final String logTag = ReflectionHook.class.getSimpleName();
    /**
     * Set by checkAvailable and null until that lookup succeeds, so hook depends on an earlier
     * call to checkAvailable.
     */
    private Method hookMethod;
    private Class<?> targetClass;
    private CacheConfig context;
    /**
     * Filled by decode in the static initializer; indices 2 and 4 are used as method names, index
     * 8 is passed to getMethodIndex, and the rest are log messages.
     */
    private static final String[] strings;

    static
    {
        String[] encoded = { "", "", "", "", "", "", "", "", "", "", "", "", "", "" };
        strings = new String[ encoded.length ];
        for ( int i = 0; i < encoded.length; i++ )
        {
            strings[ i ] = decode( encoded[ i ] );
        }
    }

    // XOR-decodes a string with a repeating five-value key
    private static String decode( String value )
    {
        char[] chars = value.toCharArray();
        for ( int i = 0; i < chars.length; i++ )
        {
            int key;
            // The key is chosen by i % 5, so characters 1 and 6 share the second key.
            switch ( i % 5 )
            {
                case 0:
                    key = 97;
                    break;
                case 1:
                    key = 116;
                    break;
                case 2:
                    key = 46;
                    break;
                case 3:
                    key = 31;
                    break;
                default:
                    key = 36;
                    break;
            }
            chars[ i ] = ( char ) ( chars[ i ] ^ key );
        }
        return new String( chars ).intern();
    }

    public ReflectionHook( Class<?> targetClass, CacheConfig context )
    {
        this.targetClass = targetClass;
        this.context = context;
    }

    /**
     * The enabled flag is not read. Any lookup, access or invocation failure is logged and gives
     * false; otherwise the result is the Boolean returned by the target class's check method.
     */
    public boolean checkAvailable( boolean enabled )
    {
        try
        {
            // The cached method stays set even when a later step fails, so hook can still reach it
            // after checkAvailable has returned false.
            this.hookMethod = this.targetClass.getMethod(strings[2], new Class[]{ Class.class, int.class, Object.class, int.class });
        }
        catch ( NoSuchMethodException e )
        {
            this.context.getReporter().logError( logTag, strings[0], MapUtil.describe( e ) );
            return false;
        }

        try
        {
            // Calling the static probe with all-null arguments makes sure HookProbe is loaded and
            // initialized before its key and source are read.
            HookProbe.probe( null, null, null, null, null, null, null, null, null, null );
            String classKey = ReflectionUtil.getClassKey( HookProbe.class );
            String classSource = ReflectionUtil.getClassSource( HookProbe.class );

            // Without class source nothing can be sent to the target's check method, so a message
            // and an error are logged and false is returned.
            if ( classSource == null )
            {

                this.context.getReporter().logMessage( strings[3] );
                this.context.getReporter().logError( logTag, strings[ 5 ], "" );
                return false;
            }
            else
            {
                Object result = this.targetClass.getMethod(strings[4], new Class[]{ String.class, String.class }).invoke( null, new Object[]{ classKey, classSource });

                return ( Boolean ) result;
            }
        }
        catch ( NoSuchMethodException e )
        {
            this.context.getReporter().logError( logTag, strings[1], MapUtil.describe( e ) );
            return false;
        }
        catch ( IllegalAccessException e )
        {
            this.context.getReporter().logError( logTag,  strings[ 7 ], MapUtil.describe( e ) );
            return false;
        }
        catch ( InvocationTargetException e )
        {
            this.context.getReporter().logError( logTag, strings[ 6 ], MapUtil.describe( e ) );
            return false;
        }
    }

    /**
     * Always true, whatever checkAvailable returned.
     */
    public boolean isEnabled()
    {
        return true;
    }

    /**
     * Exceptions thrown by the hook method arrive wrapped in InvocationTargetException; a
     * NoSuchMethodException cause is unwrapped and rethrown so hook logs it under its own message,
     * while other causes and access errors are only logged here.
     */
    private void invokeHook( Class<?> declaringClass, int methodIndex, Method method, int hookIndex )throws NoSuchMethodException
    {
        try
        {
            this.hookMethod.invoke( null, new Object[]{ declaringClass, Integer.valueOf( methodIndex ), method, Integer.valueOf( hookIndex ) } );
        }
        catch ( IllegalAccessException e )
        {
            this.context.getReporter().logError( logTag, strings[ 10 ], MapUtil.describe( e ) );
        }
        catch ( InvocationTargetException e )
        {
            Throwable cause = e.getCause();
            if ( cause instanceof NoSuchMethodException )
            {
                throw ( NoSuchMethodException ) cause;
            }
            this.context.getReporter().logError( logTag, strings[ 9 ], MapUtil.describe( e ) );
        }

    }

    /**
     * The enabled flag is not read. Because invokeHook throws only NoSuchMethodException, the
     * NoSuchFieldException and IllegalAccessException handlers cover HookEnvironment.prepare; each
     * failure type gets its own message and none is rethrown.
     */
    public void hook( Method method, int hookIndex, boolean enabled )
    {
        try
        {
            HookEnvironment.prepare( this.context );
            this.invokeHook( method.getDeclaringClass(), indexOf( method ), method, hookIndex );
        }
        catch ( NoSuchMethodException e )
        {
            this.context.getReporter().logError( logTag, strings[ 11 ], MapUtil.describe( e ) );
        }
        catch ( NoSuchFieldException e )
        {
            this.context.getReporter().logError( logTag, strings[ 12 ], MapUtil.describe( e ) );
        }
        catch ( IllegalAccessException e )
        {
            this.context.getReporter().logError( logTag, strings[ 13 ], MapUtil.describe( e ) );
        }
    }

    private static int indexOf( Method method )
    {
        // Computed by ReflectionUtil.getMethodIndex using a fixed name from the string table.
        return ReflectionUtil.getMethodIndex( method, strings[8] );
    }
}
