package com.apptimize;

public class IntegerConverter implements JsonConverter2<Integer, IntValue>
{
    public IntValue deserialize( Integer n )
    {
        return new IntValue( null, n );
    }

    public Integer serialize( IntValue t )
    {
        return t.getValue();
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
