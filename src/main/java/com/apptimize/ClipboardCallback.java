/*
 * When run, puts the current value of the owning thread's reference on the clipboard as plain text
 * labelled "text".
 */
package com.apptimize;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;

/** Puts the thread's text on the clipboard. */
class ClipboardCallback implements Runnable {
    final ClipboardCopyThread owner;

    ClipboardCallback(ClipboardCopyThread owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        ClipboardManager clipboard = (ClipboardManager) owner.context.getSystemService(Context.CLIPBOARD_SERVICE);
        // String.valueOf turns a null reference into the text "null" instead of failing.
        clipboard.setPrimaryClip(ClipData.newPlainText("text", String.valueOf(owner.clipRef.get())));
    }
}
