/*
 * Maps JsonNullValue to org.json's JSONObject.NULL sentinel when serializing; deserializing
 * ignores its argument and always returns a new JsonNullValue.
 */
package com.apptimize;

import org.json.JSONObject;

public class JsonNullAdapter implements JsonConverter2<Object, JsonNullValue>
{
    @Override
    public Object serialize(final JsonNullValue jsonNullValue)
    {
        return JSONObject.NULL;
    }

    @Override
    public Class<Object> getJsonClass()
    {
        return Object.class;
    }

    @Override
    public Class<JsonNullValue> getValueClass()
    {
        return JsonNullValue.class;
    }

    @Override
    public JsonNullValue deserialize(final Object o)
    {
        return new JsonNullValue();
    }
}
