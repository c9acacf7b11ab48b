package com.apptimize;

/** Turns values to their JSON form and back: J is the JSON side, V the value. */
interface JsonConverter2<J, V> {
    J serialize(V value);

    V deserialize(J json);

    Class<J> getJsonClass();

    Class<V> getValueClass();
}
