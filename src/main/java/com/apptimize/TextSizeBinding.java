/*
 * Binds a Float to a TextView's text size. resolveMethod looks up the public TextView method named
 * by methodName that takes an int and a float. apply writes the size in raw pixels.
 */
package com.apptimize;

import android.util.TypedValue;
import android.widget.TextView;

import java.lang.reflect.Method;

final class TextSizeBinding extends PropertyBinding<Float, TextView> {
    private static final String methodName = decode("");

    TextSizeBinding(Class objectClass, Class targetClass, String propertyName) {
        super(objectClass, targetClass, propertyName);
    }

    @Override
    public Method resolveMethod() throws NoSuchMethodException {
        // getMethod throws NoSuchMethodException when no public method has both that name and the
        // (int, float) parameters.
        return TextView.class.getMethod(methodName, new Class[]{int.class, float.class});
    }

    @Override
    public void apply(TextView textView, Float size) {
        // COMPLEX_UNIT_PX applies no density or font scaling, so 24.0 gives text 24 pixels high. A
        // null size throws NullPointerException on unboxing.
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
    }

    // XOR-decodes an obfuscated string literal
    private static String decode(String encoded) {
        // Each char is XORed with a key picked by index mod 5, so index 2 uses key 7. The result
        // is interned.
        char[] chars = encoded.toCharArray();
        int i = 0;
        while (i < chars.length) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 55;
                    break;
                case 1:
                    key = 94;
                    break;
                case 2:
                    key = 7;
                    break;
                case 3:
                    key = 74;
                    break;
                default:
                    key = 108;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
            i++;
        }
        return new String(chars).intern();
    }
}
