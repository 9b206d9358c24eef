/*
 * Each call hands over a whole batch, and the boolean picks that batch's path.
 */
package com.tencent.mm.opensdk.a;

import java.util.List;

/**
 * Payment report sink: events are sent at once or queued until flush.
 */
public interface a {
	void a(List<f> events, boolean immediate);

	void flush();
}
