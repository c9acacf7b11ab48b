/*
 * Immutable, serializable holder of an experiment id, a variant id and a cycle; toJson copies
 * these into a new JSONObject, and each has a package-private getter.
 */
package com.apptimize;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class TimestampTriple implements Serializable
{
    private final long experimentId;
    private final long variantId;
    private final long cycle;

    TimestampTriple( long experimentId, long variantId, long cycle )
    {
        this.experimentId = experimentId;
        this.variantId = variantId;
        this.cycle = cycle;
    }

    /**
     * Builds a fresh object on every call, so changing the result does not affect this instance or
     * earlier results.
     */
    JSONObject toJson() throws JSONException
    {
        JSONObject jsonData = new JSONObject();
        jsonData.put( "", experimentId );
        jsonData.put( "", variantId );
        jsonData.put( "", cycle );
        return jsonData;
    }

    long getExperimentId()
    {
        return experimentId;
    }

    long getVariantId()
    {
        return variantId;
    }

    long getCycle()
    {
        return cycle;
    }
}
