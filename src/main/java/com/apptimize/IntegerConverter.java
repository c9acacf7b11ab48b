package com.apptimize;

public class IntegerConverter implements JsonConverter2<Integer, IntValue>
{
    public IntValue toValue( Integer n )
    {
        return new IntValue( null, n );
    }

    public Integer fromValue( IntValue t )
    {
        return t.getValue();
    }

    public Class<Integer> getValueType()
    {
        return Integer.class;
    }

    public Class<IntValue> getHolderType()
    {
        return IntValue.class;
    }
}
