/*
 * Runs as one write to the wxpay_pending_store preferences, which l and m also use. It loads the
 * map stored under i.PENDING, passes it through i.removeExpired, puts this start id's entry, lets
 * i.dropOldest trim the map and commits the whole map back. Any exception is logged, and since
 * commit is the last step, the stored map is left as it was.
 */
package com.tencent.mm.opensdk.a;

import android.content.Context;
import android.content.SharedPreferences;

import com.tencent.mm.opensdk.utils.Log;

import org.json.JSONObject;

/**
 * Saves one pending entry under its start id: {"w": written at, "o": out trade no, "p": partner
 * id}. Expired entries are dropped and at most 8 are kept.
 */
final class k implements Runnable {
	static final String PREFERENCES = "wxpay_pending_store";
	private final Context context;
	private final String startId;
	private final long writtenAt;
	private final String outTradeNo;
	private final String partnerId;

	k(Context context, String startId, long writtenAt, String outTradeNo, String partnerId) {
		this.context = context;
		this.startId = startId;
		this.writtenAt = writtenAt;
		this.outTradeNo = outTradeNo;
		this.partnerId = partnerId;
	}

	@Override
	public void run() {
		try {
			SharedPreferences prefs = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
			JSONObject items = i.read(prefs);
			i.removeExpired(items, System.currentTimeMillis());
			JSONObject entry = new JSONObject();
			entry.put("w", writtenAt);
			// A null out trade number is stored as an empty string.
			entry.put("o", outTradeNo == null ? "" : outTradeNo);
			entry.put("p", partnerId);
			// put replaces any earlier entry under the same start id, so saving twice keeps one
			// entry.
			items.put(startId, entry);
			i.dropOldest(items);
			prefs.edit().putString(i.PENDING, items.toString()).commit();
		} catch (Throwable th) {
			Log.w("MicroMsg.SDK.PayReport", "store save ex: " + th.getMessage());
		}
	}
}
