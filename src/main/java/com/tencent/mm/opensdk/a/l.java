/*
 * Removes one entry from the preferences that k writes, but only when the stored "p" equals this
 * partner id. A call made with another partner id leaves the entry in place.
 */
package com.tencent.mm.opensdk.a;

import android.content.Context;
import android.content.SharedPreferences;

import com.tencent.mm.opensdk.utils.Log;

import org.json.JSONObject;

/**
 * Removes the entry saved under this start id when it belongs to the same partner, and drops
 * expired entries.
 */
final class l implements Runnable {
	private final Context context;
	private final String partnerId;
	private final String startId;

	l(Context context, String partnerId, String startId) {
		this.context = context;
		this.partnerId = partnerId;
		this.startId = startId;
	}

	@Override
	public void run() {
		try {
			SharedPreferences prefs = context.getSharedPreferences(k.PREFERENCES, Context.MODE_PRIVATE);
			JSONObject items = i.read(prefs);
			// changed starts from whether i.removeExpired altered the map. A write happens when
			// either step changed something and is skipped otherwise.
			boolean changed = i.removeExpired(items, System.currentTimeMillis());
			JSONObject entry = items.optJSONObject(startId);
			if (entry != null && partnerId.equals(entry.optString("p"))) {
				items.remove(startId);
				changed = true;
			}
			if (changed) {
				prefs.edit().putString(i.PENDING, items.toString()).commit();
			}
		} catch (Throwable th) {
			Log.w("MicroMsg.SDK.PayReport", "store remove ex: " + th.getMessage());
		}
	}
}
