/*
 * Helpers shared by the activities and the receiver: plain-text clipboard writes and short
 * toasts. Both must be called on the main thread.
 */
package com.valdarex.cliplink;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.widget.Toast;

/** Clipboard and toast helpers. */
public final class Util {

    private Util() {}

    /** Puts text on the clipboard as a plain-text clip. */
    public static void copyText(Context context, String text) {
        context.getSystemService(ClipboardManager.class)
                .setPrimaryClip(ClipData.newPlainText("ClipLink", text));
    }

    public static void toast(Context context, String message) {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }
}
