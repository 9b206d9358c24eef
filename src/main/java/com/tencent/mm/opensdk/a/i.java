package com.tencent.mm.opensdk.a;

import android.content.Context;
import android.content.SharedPreferences;

import com.tencent.mm.opensdk.utils.Log;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/**
 * Pending payment report entries, kept as a JSON map in shared preferences.
 */
final class i {
    /**
     * Preference key holding the whole map as one JSON string.
     */
    static final String PENDING = "pending_map";
    /**
     * 10 × 60 × 1000 = 600000 ms, the age after which removeExpired drops an entry.
     */
    private static final long PENDING_TTL = 10L * 60L * 1000L;
    /**
     * Single worker thread, so save, resolve and remove tasks run one at a time in submission
     * order.
     */
    private static final ExecutorService executor = Executors.newSingleThreadExecutor(new j());

    interface Callback { void onResolved(Record record); }

    static final class Record {
        String outTradeNo;
        long writtenAt;
        String partnerId;
    }

    /**
     * Ignores calls with no context, an empty partner id or a null start id; the write itself
     * happens on the worker thread.
     */
    static void save(Context context, String partnerId, String startId, long writtenAt, String outTradeNo) {
        if (context == null || partnerId == null || partnerId.length() == 0 || startId == null) return;
        Context appContext = applicationContext(context);
        try {
            executor.execute(new k(appContext, startId, writtenAt, outTradeNo, partnerId));
        } catch (Throwable th) {
            Log.w("MicroMsg.SDK.PayReport", "store save submit ex: " + th.getMessage());
        }
    }

    /**
     * Unlike save and remove, this accepts a null context and still submits the task.
     */
    static void resolve(Context context, final String releaseId, Callback callback) {
        Context appContext = context == null ? null : applicationContext(context);
        try {
            executor.execute(new m(appContext, releaseId, callback));
        } catch (Throwable th) {
            Log.w("MicroMsg.SDK.PayReport", "store resolve submit ex: " + th.getMessage());
            // If the task cannot be submitted, the caller still gets an answer: an empty Record
            // with every field unset.
            try { callback.onResolved(new Record()); } catch (Throwable ignored) {}
        }
    }

    static void remove(Context context, String partnerId, String startId) {
        if (context == null || partnerId == null || partnerId.length() == 0 || startId == null) return;
        Context appContext = applicationContext(context);
        try {
            executor.execute(new l(appContext, partnerId, startId));
        } catch (Throwable th) {
            Log.w("MicroMsg.SDK.PayReport", "store remove submit ex: " + th.getMessage());
        }
    }

    static JSONObject read(SharedPreferences prefs) {
        try {
            String value = prefs.getString(PENDING, null);
            // A missing, empty or unparsable value gives an empty map, so callers never receive
            // null.
            return value == null || value.length() <= 0 ? new JSONObject() : new JSONObject(value);
        } catch (Throwable th) { return new JSONObject(); }
    }

    /** Drops the oldest entries until at most 8 remain. */
    static void dropOldest(JSONObject items) {
        try {
            // Each pass scans every entry and removes the one with the smallest "w"; entries
            // without it count as 0 and go first, so 10 entries take two passes to reach 8.
            while (items.length() > 8) {
                Iterator<String> keys = items.keys();
                String oldest = null;
                long oldestWrittenAt = Long.MAX_VALUE;
                while (keys.hasNext()) {
                    String id = keys.next();
                    JSONObject value = items.optJSONObject(id);
                    long writtenAt = value != null ? value.optLong("w", 0L) : 0L;
                    if (writtenAt < oldestWrittenAt) {
                        oldest = id;
                        oldestWrittenAt = writtenAt;
                    }
                }
                // Stops when every entry has "w" equal to Long.MAX_VALUE, since then none is
                // picked and the map could not shrink.
                if (oldest == null) return;
                items.remove(oldest);
            }
        } catch (Throwable th) {}
    }

    static boolean removeExpired(JSONObject items, final long now) {
        // Keys are collected first and removed after the scan, so the map is not changed while its
        // key iterator is in use.
        List<String> expired = new ArrayList();
        boolean removed = false;
        try {
            Iterator<String> keys = items.keys();
            while (keys.hasNext()) {
                String id = keys.next();
                JSONObject value = items.optJSONObject(id);
                long writtenAt = value != null ? value.optLong("w", 0L) : 0L;
                // Entries without a positive "w" expire at once; otherwise one written 600001 ms
                // before now is dropped and one at exactly 600000 ms is kept.
                if (writtenAt <= 0 || now - writtenAt > PENDING_TTL) expired.add(id);
            }
            for (int i = 0; i < expired.size(); i++) {
                items.remove(expired.get(i));
                removed = true;
            }
        } catch (Throwable th) {}
        // Reports whether any entry was removed.
        return removed;
    }

    /**
     * Falls back to the given context when there is no application context or asking for it
     * throws.
     */
    private static Context applicationContext(Context context) {
        try {
            Context app = context.getApplicationContext();
            return app != null ? app : context;
        } catch (Throwable th) {
            return context;
        }
    }
}
