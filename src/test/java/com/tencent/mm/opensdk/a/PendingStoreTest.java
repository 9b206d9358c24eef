/*
 * Tests i.save, i.remove and i.resolve against the app's SharedPreferences. Saves and removes are
 * not awaited, so each check first calls resolve, whose callback runs after earlier tasks, while
 * stored() reads the raw JSON object keyed by start id.
 */
package com.tencent.mm.opensdk.a;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PendingStoreTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /** Resolves through the store's own thread, so every task submitted before has run. */
    private i.Record resolve(String id) throws InterruptedException {
        BlockingQueue<i.Record> records = new ArrayBlockingQueue<>(1);
        // poll waits up to 10 s and gives null on timeout.
        i.resolve(context, id, records::add);
        return records.poll(10, TimeUnit.SECONDS);
    }

    private JSONObject stored() {
        return i.read(context.getSharedPreferences(k.PREFERENCES, Context.MODE_PRIVATE));
    }

    @Test
    public void savesResolvesAndRemovesPendingPayment() throws Exception {
        long now = System.currentTimeMillis();
        i.save(context, "1900000109", "start-1", now, "trade-1");
        i.Record record = resolve("start-1");
        assertEquals("trade-1", record.outTradeNo);
        assertEquals(now, record.writtenAt);
        assertEquals("1900000109", record.partnerId);
        // A remove under another partner id leaves the record alone.
        i.remove(context, "other-partner", "start-1");
        assertEquals("trade-1", resolve("start-1").outTradeNo);
        i.remove(context, "1900000109", "start-1");
        // A removed id still resolves to a record, with outTradeNo null.
        assertNull(resolve("start-1").outTradeNo);
        // An empty partner id is not stored.
        i.save(context, "", "start-2", now, "trade-2");
        assertNull(resolve("start-2").outTradeNo);
    }

    @Test
    public void keepsTheNewestEightAndDropsExpired() throws Exception {
        long now = System.currentTimeMillis();
        // Ten records dated now minus 60 s plus n ms, so start-9 is newest; eight are kept, and
        // start-0 and start-1 are dropped.
        for (int n = 0; n < 10; n++) i.save(context, "p", "start-" + n, now - 60_000L + n, "trade-" + n);
        // Looking up an unknown id only waits for the ten saves.
        resolve("none");
        JSONObject items = stored();
        assertEquals(8, items.length());
        assertFalse(items.has("start-0") || items.has("start-1"));
        // The 11-minute-old record and the one dated 0 are expected to be dropped, and start-10
        // pushes out start-2, the oldest one left.
        i.save(context, "p", "old", now - 11 * 60_000L, "trade-old");
        i.save(context, "p", "unwritten", 0L, "trade-unwritten");
        i.save(context, "p", "start-10", now, "trade-10");
        assertNull(resolve("old").outTradeNo);
        items = stored();
        assertEquals(8, items.length());
        assertTrue(items.has("start-10") && !items.has("start-2") && !items.has("unwritten"));
    }
}
