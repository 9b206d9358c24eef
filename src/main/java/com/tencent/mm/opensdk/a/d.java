/*
 * Runs on a report thread and passes the list given to its constructor to b.sendImmediate.
 */
package com.tencent.mm.opensdk.a;

import java.util.List;

/** Sends a copy of events that were reported as immediate. */
final class d implements Runnable {
	private final List<f> events;

	d(b report, List<f> events) {
		this.events = events;
	}

	@Override
	public void run() {
		b.sendImmediate(events);
	}
}
