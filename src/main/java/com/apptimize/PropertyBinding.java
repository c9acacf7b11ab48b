package com.apptimize;

import android.view.View;

import java.lang.reflect.Method;

/** A property set through one method of its view class (the method to hook) and read through the property's getter. */
abstract class PropertyBinding<V, T extends View> implements PropertyMethod<T, V, Object> {
    private final Class<V> valueClass;
    private final Class<T> viewClass;
    private final String name;

    @SuppressWarnings("unchecked")
    PropertyBinding(Class valueClass, Class viewClass, String name) {
        this.valueClass = valueClass;
        this.viewClass = viewClass;
        this.name = name;
    }

    /** The method of the view class that sets the property. */
    public abstract Method resolveMethod() throws NoSuchMethodException;

    public abstract void apply(T view, V value);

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
        try {
            Object value = viewClass.getMethod("get" + Character.toUpperCase(name.charAt(0)) + name.substring(1)).invoke(view);
            return value instanceof Float ? Double.valueOf((Float) value) : value;
        } catch (ReflectiveOperationException e) {
            throw new ConversionException("cannot read " + name + ": " + e);
        }
    }

    @Override
    public void setValue(View view, Object value) {
        apply(viewClass.cast(view), valueClass.cast(valueClass == Float.class ? ((Number) value).floatValue() : value));
    }
}
