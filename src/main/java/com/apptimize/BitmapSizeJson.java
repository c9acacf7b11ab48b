/*
 * A JSONObject that records a BitmapDrawable's intrinsic width and height under two keys decoded
 * when the class loads. It also keeps the drawable and its BitmapOwner in package-visible fields.
 */
package com.apptimize;

import android.graphics.drawable.BitmapDrawable;

import org.json.JSONException;
import org.json.JSONObject;

class BitmapSizeJson extends JSONObject {
    final BitmapDrawable bmp;

    private static final String[] keys;
    final BitmapOwner owner;

    static {
        String[] strings = {"", ""};
        for (int index = 0; index < strings.length; index++) {
            strings[index] = decode(strings[index]);
        }
        keys = strings;
    }

    /**
     * Uses keys 18, 29, 88, 121 and 75, chosen by index modulo 5, so index 5 wraps back to 18.
     */
    private static String decode(String value) {
        char[] chars = value.toCharArray();
        for (int index = 0; index < chars.length; index++) {
            int key;
            switch (index % 5) {
                case 0:
                    key = 18;
                    break;
                case 1:
                    key = 29;
                    break;
                case 2:
                    key = 88;
                    break;
                case 3:
                    key = 121;
                    break;
                default:
                    key = 75;
                    break;
            }
            chars[index] = (char) (chars[index] ^ key);
        }
        return new String(chars).intern();
    }

    BitmapSizeJson(BitmapOwner owner, BitmapDrawable bmp) throws JSONException {
        this.owner = owner;
        this.bmp = bmp;
        // Width is stored before height; either put can throw JSONException, which the constructor
        // passes on to its caller.
        put(keys[0], bmp.getIntrinsicWidth());
        put(keys[1], bmp.getIntrinsicHeight());
    }
}
