/*
 * Reads back, for assertions, what the app logged under the UnitySendMessage tag, each entry
 * shaped object|method|payload: all() first idles the main looper so that sends still queued there
 * get logged, and last() scans that whole list.
 */
package com.ixvabex.island;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.shadows.ShadowLog;

/** Plays Unity's receiving side in tests: what UnitySendMessage delivered, after the main looper ran. */
final class UnityMessages {
    private UnityMessages() {}

    static List<String> all() {
        shadowOf(Looper.getMainLooper()).idle();
        List<String> messages = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("UnitySendMessage")) {
            messages.add(item.msg);
        }
        return messages;
    }

    /** The payload of the last message sent to object|method, or null when there is none. */
    static String last(String objectAndMethod) {
        String found = null;
        for (String message : all()) {
            if (message.startsWith(objectAndMethod + "|")) {
                // For PayReceiver|OnWeChatPaymentResult|{...} this keeps {...}; a later match
                // overwrites an earlier one.
                found = message.substring(objectAndMethod.length() + 1);
            }
        }
        return found;
    }
}
