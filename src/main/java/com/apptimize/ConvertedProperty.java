/*
 * Reads and writes one view property in JSON form: typed getter and setter functions do the work,
 * a converter maps values both ways, and only views of the given class apply.
 */
package com.apptimize;

import android.view.View;

import java.util.function.BiConsumer;
import java.util.function.Function;

/** A view property whose values go to and from their JSON form through a converter; a view without one has JSON's null. */
final class ConvertedProperty<T extends View, J, V> implements PropertyMethod<T, V, Object> {
    private static final JsonNullAdapter nulls = new JsonNullAdapter();
    private final String name;
    private final Class<T> viewClass;
    private final JsonConverter2<J, V> converter;
    private final Function<T, V> getter;
    private final BiConsumer<T, V> setter;

    ConvertedProperty(String name, Class<T> viewClass, JsonConverter2<J, V> converter, Function<T, V> getter, BiConsumer<T, V> setter) {
        this.name = name;
        this.viewClass = viewClass;
        this.converter = converter;
        this.getter = getter;
        this.setter = setter;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public boolean appliesTo(View view) {
        return viewClass.isInstance(view);
    }

    @Override
    public Object getValue(View view) {
        // The cast throws ClassCastException for a view that appliesTo() rejects, so callers check
        // that first.
        V value = getter.apply(viewClass.cast(view));
        // A null value bypasses the converter and becomes the shared adapter's JSON null.
        return value == null ? nulls.serialize(new JsonNullValue()) : converter.serialize(value);
    }

    @Override
    public void setValue(View view, Object value) {
        // A value not of the converter's JSON class fails the cast before the setter runs.
        setter.accept(viewClass.cast(view), converter.deserialize(converter.getJsonClass().cast(value)));
    }
}
