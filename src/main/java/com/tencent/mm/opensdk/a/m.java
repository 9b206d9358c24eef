/*
 * Reads one entry from the pending preferences and hands it to the callback as an i.Record. When
 * i.removeExpired reports a change, the map is committed back before the lookup, so a read can
 * also shrink the store.
 */
package com.tencent.mm.opensdk.a;

import android.content.Context;
import android.content.SharedPreferences;

import com.tencent.mm.opensdk.utils.Log;

import org.json.JSONObject;

/**
 * Looks up the live entry saved under the release id. The callback always gets a record, empty
 * when there is no such entry.
 */
final class m implements Runnable {
	private final Context context;
	private final String releaseId;
	private final i.Callback callback;

	m(Context context, String releaseId, i.Callback callback) {
		this.context = context;
		this.releaseId = releaseId;
		this.callback = callback;
	}

	@Override
	public void run() {
		i.Record record = new i.Record();
		try {
			// A null context or release id skips the store and still answers with the empty
			// record.
			if (context != null && releaseId != null) {
				SharedPreferences prefs = context.getSharedPreferences(k.PREFERENCES, Context.MODE_PRIVATE);
				JSONObject items = i.read(prefs);
				if (i.removeExpired(items, System.currentTimeMillis())) {
					prefs.edit().putString(i.PENDING, items.toString()).commit();
				}
				JSONObject entry = items.optJSONObject(releaseId);
				if (entry != null) {
					record.outTradeNo = entry.optString("o");
					record.writtenAt = entry.optLong("w");
					record.partnerId = entry.optString("p");
				}
			}
		} catch (Throwable th) {
			Log.w("MicroMsg.SDK.PayReport", "store resolve ex: " + th.getMessage());
		}
		// The callback runs after the catch, so an exception while reading still yields an answer,
		// holding whatever fields were set before the exception.
		if (callback != null) {
			callback.onResolved(record);
		}
	}
}
