/*
 * Binds a numeric value to a view's bottom padding. resolveMethod finds, by reflection, the public
 * View method with four int parameters named by methodName. apply writes the new bottom value
 * while reading back and keeping the current left, top and right padding.
 */
package com.apptimize;

import android.view.View;

import java.lang.reflect.Method;

final class PaddingBottomBinding extends PropertyBinding<Number, View> {
    private static final String methodName = decode("");

    PaddingBottomBinding(Class valueClass, Class viewClass, String name) {
        super(valueClass, viewClass, name);
    }

    @Override
    public Method resolveMethod() throws NoSuchMethodException {
        // getMethod searches public methods, inherited ones included, and throws
        // NoSuchMethodException when no method matches both the name and the four int parameters.
        return View.class.getMethod(methodName, new Class[]{int.class, int.class, int.class, int.class});
    }

    @Override
    public void apply(View view, Number number) {
        // intValue truncates fractional values toward zero, so 12.7 sets a bottom padding of 12
        // pixels.
        view.setPadding(view.getPaddingLeft(), view.getPaddingTop(), view.getPaddingRight(), number.intValue());
    }

    // XOR-decodes an obfuscated string literal
    private static String decode(String encoded) {
        // Each char is XORed with a key chosen by its index mod 5, so index 3 uses key 8. The
        // output is interned.
        char[] chars = encoded.toCharArray();
        int i = 0;
        while (i < chars.length) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 101;
                    break;
                case 1:
                    key = 103;
                    break;
                case 2:
                    key = 99;
                    break;
                case 3:
                    key = 8;
                    break;
                default:
                    key = 40;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
            i++;
        }
        return new String(chars).intern();
    }
}
