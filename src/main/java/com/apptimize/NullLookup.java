package com.apptimize;

public class NullLookup implements ValueLookup
{
    @Override
    public Object lookup( String s )
    {
        return null;
    }
}
