/*
 * Runs on a report thread and hands its b instance to b.sendQueued.
 */
package com.tencent.mm.opensdk.a;

/** Sends and clears the queued events. */
final class e implements Runnable {
	private final b report;

	e(b report) {
		this.report = report;
	}

	@Override
	public void run() {
		b.sendQueued(report);
	}
}
