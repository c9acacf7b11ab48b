/*
 * Converts between a plain Integer JSON value and an IntValue wrapper: deserialize wraps the
 * number with a null first argument, serialize unwraps it, and the class getters report both
 * types.
 */
package com.apptimize;

public class IntegerConverter implements JsonConverter2<Integer, IntValue>
{
    public IntValue deserialize( Integer json )
    {
        return new IntValue( null, json );
    }

    public Integer serialize( IntValue value )
    {
        return value.getValue();
    }

    public Class<Integer> getJsonClass()
    {
        return Integer.class;
    }

    public Class<IntValue> getValueClass()
    {
        return IntValue.class;
    }
}
