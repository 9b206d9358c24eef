/*
 * Tests b against a fake https endpoint installed once for the whole JVM: every https connection
 * records its URL, method, content type and form body in REQUESTS, and answers 200 with an empty
 * body. Events are lambdas yielding {"n": number}. The tests pass them to b.a or flush and then
 * decode the recorded events field, to see which events were sent and in what order.
 */
package com.tencent.mm.opensdk.a;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.net.URLStreamHandler;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;

/** The report queue of b, with the report endpoint played on this machine by a recording connection. */
public class PayReportTest {
    /** Each request that reached the endpoint: its URL, method, content type and body. */
    private static final BlockingQueue<String[]> REQUESTS = new LinkedBlockingQueue<>();

    @BeforeClass
    public static void endpoint() {
        // A factory can be set only once per JVM, hence @BeforeClass; returning null for other
        // protocols leaves their default handlers in place.
        URL.setURLStreamHandlerFactory(protocol -> !"https".equals(protocol) ? null : new URLStreamHandler() {
            @Override
            protected URLConnection openConnection(URL url) {
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                return new HttpURLConnection(url) {
                    @Override public OutputStream getOutputStream() { return body; }
                    // Records on this call, so a request is captured only if the caller reads the
                    // response code after writing the body.
                    @Override public int getResponseCode() {
                        REQUESTS.add(new String[] {url.toString(), getRequestMethod(), getRequestProperty("Content-Type"), body.toString()});
                        return 200;
                    }
                    @Override public InputStream getInputStream() { return new ByteArrayInputStream(new byte[0]); }
                    @Override public void connect() {}
                    @Override public void disconnect() {}
                    @Override public boolean usingProxy() { return false; }
                };
            }
        });
    }

    private static f event(int number) {
        return () -> new JSONObject(Collections.singletonMap("n", number));
    }

    private static List<f> events(int from, int count) {
        List<f> events = new ArrayList<>();
        for (int i = from; i < from + count; i++) events.add(event(i));
        return events;
    }

    /**
     * The body takes the form keyid=...&events=<URL-encoded JSON array>; encoding turns any '&'
     * inside the JSON into %26, so splitting on '&' keeps the array whole.
     */
    private static JSONArray sentEvents(String[] request) throws Exception {
        String[] fields = request[3].split("&");
        assertEquals("keyid=YOUR_REPORT_KEY_ID", fields[0]);
        assertTrue(fields[1].startsWith("events="));
        return new JSONArray(URLDecoder.decode(fields[1].substring("events=".length()), "UTF-8"));
    }

    @Test
    public void sendsImmediateEventsAsFormBody() throws Exception {
        b report = new b();
        List<f> events = new ArrayList<>(events(1, 2));
        // A null entry and an entry whose lambda yields null are both expected to be left out of
        // the sent array.
        events.add(null);
        events.add(() -> null);
        report.a(events, true);
        // Clearing the caller's list after the call must not change what gets sent.
        events.clear();
        String[] request = REQUESTS.poll(10, TimeUnit.SECONDS);
        assertEquals("https://log.wechatpay.cn/mmpayendpointreport/opensdkreport", request[0]);
        assertEquals("POST", request[1]);
        assertEquals("application/x-www-form-urlencoded", request[2]);
        assertEquals("[{\"n\":1},{\"n\":2}]", sentEvents(request).toString());
        // A batch with nothing to send is expected to make no request within the 300 ms allowed.
        report.a(Collections.singletonList(() -> null), true);
        assertNull(REQUESTS.poll(300, TimeUnit.MILLISECONDS));
    }

    @Test
    public void queuesAtMost200UntilFlush() throws Exception {
        b report = new b();
        report.a(events(0, 190), false);
        // 190 + 20 = 210 queued events and no send; the queue keeps 200 and drops the oldest ten,
        // n 0 to 9.
        report.a(events(190, 20), false);
        assertNull(REQUESTS.poll(300, TimeUnit.MILLISECONDS));
        assertEquals(200, report.queue.size());
        report.flush();
        JSONArray sent = sentEvents(REQUESTS.poll(10, TimeUnit.SECONDS));
        assertEquals(200, sent.length());
        // n 10 comes first and 209 last: the newest 200 are sent in the order they were queued.
        assertEquals(10, sent.getJSONObject(0).getInt("n"));
        assertEquals(209, sent.getJSONObject(199).getInt("n"));
        assertTrue(report.queue.isEmpty());
        // Flushing an empty queue sends no request.
        report.flush();
        assertNull(REQUESTS.poll(300, TimeUnit.MILLISECONDS));
    }
}
