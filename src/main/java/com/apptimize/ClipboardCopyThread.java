/*
 * A thread whose run only posts a ClipboardCallback, built around this thread, to the default
 * background executor, labelled with a fixed tag. The context and the clip reference are kept as
 * fields that the callback can reach through the instance it is given.
 */
package com.apptimize;

import android.content.Context;

import java.util.concurrent.atomic.AtomicReference;

final class ClipboardCopyThread extends Thread {
    /**
     * Computed once at class load by decode, and passed as the task label on every run.
     */
    private static final String tag = decode("");
    final Context context;
    final AtomicReference clipRef;

    ClipboardCopyThread(Context context, AtomicReference clipRef) {
        this.context = context;
        this.clipRef = clipRef;
    }

    @Override
    public void run() {
        BackgroundExecutor.execute(ExecutorType.DEFAULT, new ClipboardCallback(this), tag);
    }

    // XOR-decodes an obfuscated string literal
    private static String decode(String encoded) {
        // Each char is XORed with one of five keys picked by its index mod 5, so index 7 uses key
        // 57. Applying the same keys again restores the input. The result is interned.
        char[] chars = encoded.toCharArray();
        int i = 0;
        while (i < chars.length) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 77;
                    break;
                case 1:
                    key = 114;
                    break;
                case 2:
                    key = 57;
                    break;
                case 3:
                    key = 7;
                    break;
                default:
                    key = 4;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
            i++;
        }
        return new String(chars).intern();
    }
}
