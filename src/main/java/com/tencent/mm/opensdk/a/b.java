/*
 * Collects payment report events and posts them as a URL-encoded form over HTTPS from a two-thread
 * pool. Events passed with immediate set are copied and handed to a task on the pool; others wait
 * in a shared queue capped at 200, and flush schedules a task on the pool. sendQueued copies and
 * clears that queue under its lock, then send turns the events into a JSON array, wraps it with a
 * key id and POSTs it, logging instead of throwing on failure.
 */
package com.tencent.mm.opensdk.a;

import com.tencent.mm.opensdk.utils.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

public final class b implements a {
	private final ExecutorService executor = Executors.newFixedThreadPool(2, new c(this));
	/**
	 * Guarded by synchronizing on the list itself; holds non-immediate events until they are sent.
	 */
	final List<f> queue = new ArrayList();

	/** Sends the queued events and clears the queue. */
	static void sendQueued(b report) {
		List<f> events;
		synchronized (report.queue) {
			if (report.queue.isEmpty()) {
				return;
			}
			// Copying under the lock and posting outside it keeps the network call from blocking
			// callers that add events.
			events = new ArrayList(report.queue);
			report.queue.clear();
		}
		send(events);
	}

	static void sendImmediate(List<f> events) {
		send(events);
	}

	@Override
	public final void a(List<f> events, boolean immediate) {
		if (events == null || events.isEmpty()) {
			return;
		}
		try {
			if (immediate) {
				// The list is copied so later changes by the caller cannot alter the events being
				// sent.
				this.executor.execute(new d(this, new ArrayList(events)));
				return;
			}
			synchronized (this.queue) {
				this.queue.addAll(events);
				// Oldest events are dropped first: adding 5 to a queue of 198 removes the first 3
				// to keep 200.
				while (this.queue.size() > 200) {
					this.queue.remove(0);
				}
			}
		} catch (Throwable e) {
			// A rejected task or other error loses these events, and the caller is not told.
			Log.w("MicroMsg.SDK.PayReport", "report drop: " + e.getMessage());
		}
	}

	@Override
	public final void flush() {
		try {
			this.executor.execute(new e(this));
		} catch (Throwable e) {
			Log.w("MicroMsg.SDK.PayReport", "flush drop: " + e.getMessage());
		}
	}

	private static boolean post(String body) {
		OutputStream os = null;
		HttpURLConnection connection = null;
		boolean ok = true;
		try {
			connection = (HttpURLConnection) new URL("https://log.wechatpay.cn/mmpayendpointreport/opensdkreport").openConnection();
			connection.setRequestMethod("POST");
			// Five-second connect and read limits bound each attempt; there is no retry.
			connection.setConnectTimeout(5000);
			connection.setReadTimeout(5000);
			connection.setDoOutput(true);
			connection.setUseCaches(false);
			connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			// Content-Length is set from the UTF-8 byte count, not the character count.
			byte[] bytes = body.getBytes("UTF-8");
			connection.setRequestProperty("Content-Length", String.valueOf(bytes.length));
			os = connection.getOutputStream();
			os.write(bytes);
			os.flush();
			int code = connection.getResponseCode();
			// Only a 2xx code counts as success.
			if (code < 200 || code >= 300) {
				ok = false;
			}
			// The response or error stream is read to its end and closed before disconnect.
			drain(ok ? connection.getInputStream() : connection.getErrorStream());
			if (!ok) {
				Log.w("MicroMsg.SDK.PayReport", "report http code=" + code);
			}
			return ok;
		} catch (IOException e3) {
			Log.w("MicroMsg.SDK.PayReport", "report io ex: " + e3.getMessage());
			return false;
		} catch (Throwable th) {
			Log.w("MicroMsg.SDK.PayReport", "report ex: " + th.getMessage());
			return false;
		} finally {
			if (os != null) {
				try {
					os.close();
				} catch (Throwable e) {
				}
			}
			if (connection != null) {
				try {
					connection.disconnect();
				} catch (Throwable e2) {
				}
			}
		}
	}

	/**
	 * Stops without posting when no event yields JSON or the body cannot be built; the post result
	 * is not used.
	 */
	private static void send(List<f> events) {
		String json = buildEventsJson(events);
		if (json != null) {
			String body = buildBody(json);
			if (body != null) {
				post(body);
			}
		}
	}

	/**
	 * Null events and events whose JSON is null are skipped; if all are skipped the method returns
	 * null so nothing is posted.
	 */
	private static String buildEventsJson(List<f> events) {
		try {
			JSONArray array = new JSONArray();
			for (int i = 0; i < events.size(); i++) {
				f event = events.get(i);
				if (event != null) {
					JSONObject obj = event.b();
					if (obj != null) {
						array.put(obj);
					}
				}
			}
			if (array.length() == 0) {
				return null;
			}
			return array.toString();
		} catch (Throwable th) {
			Log.w("MicroMsg.SDK.PayReport", "buildEventsJson fail: " + th.getMessage());
			return null;
		}
	}

	private static String buildBody(String eventsJson) {
		try {
			StringBuilder sb = new StringBuilder();
			// Both values are URL-encoded to match the form content type set in post.
			sb.append("keyid=").append(URLEncoder.encode("YOUR_REPORT_KEY_ID", "UTF-8"));
			sb.append("&events=").append(URLEncoder.encode(eventsJson, "UTF-8"));
			return sb.toString();
		} catch (Throwable th) {
			Log.w("MicroMsg.SDK.PayReport", "buildBody fail: " + th.getMessage());
			return null;
		}
	}

	/**
	 * Read errors are ignored; close is still attempted.
	 */
	private static void drain(InputStream in) {
		if (in == null) {
			return;
		}
		try {
			byte[] buf = new byte[512];
			while (in.read(buf) != -1) {
			}
		} catch (Throwable th) {
		}
		try {
			in.close();
		} catch (Throwable th2) {
		}
	}
}
