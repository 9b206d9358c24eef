/*
 * Numbers report threads from one upward, so the first is WXPayReport-1; synchronized creation
 * keeps the numbers distinct across threads.
 */
package com.tencent.mm.opensdk.a;

import java.util.concurrent.ThreadFactory;

/**
 * Names the report pool's threads and keeps them from holding the process open.
 */
final class c implements ThreadFactory {
	private int count;

	c(b report) {
	}

	@Override
	public synchronized Thread newThread(Runnable runnable) {
		Thread thread = new Thread(runnable, "WXPayReport-" + (++count));
		thread.setDaemon(true);
		return thread;
	}
}
