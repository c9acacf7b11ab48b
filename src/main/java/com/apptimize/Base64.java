package com.apptimize;

import java.io.IOException;

/** Base64 as the SDK sends it: Android's encoder, without line breaks. */
final class Base64 {
    private Base64() {
    }

    static String encode(byte[] bytes) {
        return android.util.Base64.encodeToString(bytes, android.util.Base64.NO_WRAP);
    }

    /** @throws IOException when the text is not base-64 */
    static byte[] decode(String text) throws IOException {
        try {
            return android.util.Base64.decode(text, android.util.Base64.DEFAULT);
        } catch (IllegalArgumentException e) {
            throw new IOException(e);
        }
    }
}
