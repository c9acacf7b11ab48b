package com.apptimize;

/** Turns the stored text of a value back into the value. */
interface Callback<T> {
    T parse(String value);
}
