package com.apptimize;

import org.json.JSONObject;

public class JsonNullAdapter implements JsonConverter2<Object, JsonNullValue>
{
    @Override
    public Object unwrap(final JsonNullValue jsonNullValue)
    {
        return JSONObject.NULL;
    }

    @Override
    public Class<Object> getJavaType()
    {
        return Object.class;
    }

    @Override
    public Class<JsonNullValue> getJsonType()
    {
        return JsonNullValue.class;
    }

    @Override
    public JsonNullValue wrap(final Object o)
    {
        return new JsonNullValue();
    }
}
