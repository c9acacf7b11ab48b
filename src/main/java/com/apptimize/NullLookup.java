/*
 * Value lookup that finds nothing: every name, including null, yields null.
 */
package com.apptimize;

public class NullLookup implements ValueLookup
{
    @Override
    public Object lookup( String name )
    {
        return null;
    }
}
