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

/**
 * Payment report events are either sent at once or queued, holding at most 200, until flush.
 */
public final class b implements a {
	/**
	 * Network sends run on a fixed pool of two threads.
	 */
	private final ExecutorService D = Executors.newFixedThreadPool(2, new c(this));
	final List<f> E = new ArrayList();

	/** Sends the queued events and clears the queue. */
	static void access$3400(b report) {
		List<f> events;
		synchronized (report.E) {
			if (report.E.isEmpty()) {
				return;
			}
			// Copies and clears under the lock, then sends outside it, so callers adding events
			// are not blocked by the network.
			events = new ArrayList(report.E);
			report.E.clear();
		}
		a(events);
	}

	static void access$3500(List<f> events) {
		a(events);
	}

	@Override
	public final void a(List<f> events, boolean immediate) {
		if (events == null || events.isEmpty()) {
			return;
		}
		try {
			if (immediate) {
				// Takes a copy so later changes to the caller's list do not affect the send.
				final List<f> immediateEvents = new ArrayList(events);
				this.D.execute(new d(this, immediateEvents));
				return;
			}
			synchronized (this.E) {
				this.E.addAll(events);
				// Drops the oldest events first. With 190 queued and 20 added, the first 10 are
				// removed.
				while (this.E.size() > 200) {
					this.E.remove(0);
				}
			}
		} catch (Throwable e) {
			// Any failure, including a rejected submission, loses these events.
			Log.w("MicroMsg.SDK.PayReport", "report drop: " + e.getMessage());
		}
	}

	@Override
	public final void flush() {
		try {
			this.D.execute(new e(this));
		} catch (Throwable e) {
			Log.w("MicroMsg.SDK.PayReport", "flush drop: " + e.getMessage());
		}
	}

	/**
	 * Returns true only for a 2xx status. Connect and read each wait at most 5 seconds.
	 */
	private static boolean c(String str) {
		OutputStream os = null;
		HttpURLConnection connection = null;
		boolean ok = true;
		try {
			connection = (HttpURLConnection) new URL("https://log.wechatpay.cn/mmpayendpointreport/opensdkreport").openConnection();
			connection.setRequestMethod("POST");
			connection.setConnectTimeout(5000);
			connection.setReadTimeout(5000);
			connection.setDoOutput(true);
			connection.setUseCaches(false);
			connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			byte[] body = str.getBytes("UTF-8");
			connection.setRequestProperty("Content-Length", String.valueOf(body.length));
			os = connection.getOutputStream();
			os.write(body);
			os.flush();
			int code = connection.getResponseCode();
			if (code < 200 || code >= 300) {
				ok = false;
			}
			// Reads the response or error body to the end before disconnecting.
			a(ok ? connection.getInputStream() : connection.getErrorStream());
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

	private static void a(List<f> events) {
		String json = b(events);
		if (json != null) {
			String body = b(json);
			if (body != null) {
				c(body);
			}
		}
	}

	/**
	 * Null events and events whose JSON is null are skipped. Returns null when none remain, so
	 * nothing is sent.
	 */
	private static String b(List<f> events) {
		try {
			JSONArray array = new JSONArray();
			for (int i = 0; i < events.size(); i++) {
				f event = (f) events.get(i);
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

	/**
	 * Builds a form body with both values URL-encoded as UTF-8.
	 */
	private static String b(String eventsJson) {
		try {
			StringBuilder sb = new StringBuilder();
			sb.append("keyid=").append(URLEncoder.encode("YOUR_REPORT_KEY_ID", "UTF-8"));
			sb.append("&events=").append(URLEncoder.encode(eventsJson, "UTF-8"));
			return sb.toString();
		} catch (Throwable th) {
			Log.w("MicroMsg.SDK.PayReport", "buildBody fail: " + th.getMessage());
			return null;
		}
	}

	/**
	 * Reads to the end and closes, ignoring all errors.
	 */
	private static void a(InputStream in) {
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
