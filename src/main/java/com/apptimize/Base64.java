package com.apptimize;

/** Base64 as the SDK sends it: Android's encoder, without line breaks. */
final class Base64 {
    private Base64() {
    }

    static String encode(byte[] bytes) {
        return android.util.Base64.encodeToString(bytes, android.util.Base64.NO_WRAP);
    }
}
