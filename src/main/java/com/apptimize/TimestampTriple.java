package com.apptimize;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class TimestampTriple implements Serializable
{
    private final long timeA;
    private final long timeB;
    private final long timeC;

    TimestampTriple( long t1, long t2, long t3 )
    {
        timeA = t1;
        timeB = t2;
        timeC = t3;
    }

    JSONObject toJson() throws JSONException
    {
        JSONObject jsonData = new JSONObject();
        jsonData.put( "", timeA );
        jsonData.put( "", timeB );
        jsonData.put( "", timeC );
        return jsonData;
    }

    long getTimeA()
    {
        return timeA;
    }

    long getTimeB()
    {
        return timeB;
    }

    long getTimeC()
    {
        return timeC;
    }
}
