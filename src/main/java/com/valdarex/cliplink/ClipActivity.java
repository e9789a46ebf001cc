/*
 * Two short-lived paths chosen by the intent action: COPY puts EXTRA_TEXT on the clipboard right
 * in onCreate, while any other action waits for window focus, which Android requires before an app
 * may read the clipboard. The handled flag, set by whichever path runs first, keeps the focus
 * callback from acting more than once. Either way the activity finishes itself.
 */
package com.valdarex.cliplink;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.Collections;

/**
 * Reads the clipboard once its window gains focus and shares the first item,
 * or copies text handed to it with the COPY action.
 */
public final class ClipActivity extends Activity {

    /**
     * Action handled entirely in onCreate.
     */
    static final String COPY = "com.valdarex.cliplink.COPY";
    static final String SEND = "com.valdarex.cliplink.SEND_CLIPBOARD";

    /**
     * Shared by onCreate and onWindowFocusChanged; once true, later focus changes are ignored.
     */
    private boolean handled;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String action = getIntent().getAction();

        if (COPY.equals(action)) {
            // Copying needs no focus; marking it handled keeps the focus callback idle.
            handled = true;
            String text = getIntent().getStringExtra(Intent.EXTRA_TEXT);
            Util.copyText(this, text);
            Util.toast(this, "Copied");
            finish();
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Focus can be gained several times; losing it is ignored.
        if (!hasFocus || handled) return;
        handled = true;

        ClipboardManager cm = getSystemService(ClipboardManager.class);
        ClipData clip = cm.getPrimaryClip();
        // Only the first clip item is considered.
        ClipData.Item item = (clip == null || clip.getItemCount() == 0) ? null : clip.getItemAt(0);

        Uri uri = item == null ? null : item.getUri();
        // Only content URIs are shared as files; other URIs fall through to the text branch.
        if (uri != null && "content".equals(uri.getScheme())) {
            ShareActivity.sendFiles(this, new ArrayList<>(Collections.singletonList(uri)));
        } else {
            // coerceToText turns URI or intent items into text, so those can still be sent.
            CharSequence text = item == null ? null : item.coerceToText(this);
            if (text == null || text.toString().trim().isEmpty()) {
                Util.toast(this, "The clipboard is empty");
            } else {
                // Hands the text to ShareActivity as an ACTION_SEND, the same route as a normal
                // text share.
                startActivity(new Intent(this, ShareActivity.class)
                        .setAction(Intent.ACTION_SEND)
                        .putExtra(Intent.EXTRA_TEXT, text.toString()));
            }
        }
        finish();
    }
}
