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
	private final i.a callback;

	m(Context context, String releaseId, i.a callback) {
		this.context = context;
		this.releaseId = releaseId;
		this.callback = callback;
	}

	@Override
	public void run() {
		i.b record = new i.b();
		try {
			if (context != null && releaseId != null) {
				SharedPreferences prefs = context.getSharedPreferences(k.PREFERENCES, Context.MODE_PRIVATE);
				JSONObject items = i.a(prefs);
				if (i.a(items, System.currentTimeMillis())) {
					prefs.edit().putString("pending_map", items.toString()).commit();
				}
				JSONObject entry = items.optJSONObject(releaseId);
				if (entry != null) {
					record.J = entry.optString("o");
					record.aq = entry.optLong("w");
					record.partnerId = entry.optString("p");
				}
			}
		} catch (Throwable th) {
			Log.w("MicroMsg.SDK.PayReport", "store resolve ex: " + th.getMessage());
		}
		if (callback != null) {
			callback.a(record);
		}
	}
}
