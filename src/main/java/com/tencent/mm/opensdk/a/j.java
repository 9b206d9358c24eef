/*
 * Names every thread it makes WXPayPendingStore, and setDaemon keeps these threads from holding
 * the process open.
 */
package com.tencent.mm.opensdk.a;

import java.util.concurrent.ThreadFactory;

/**
 * The pending store's single daemon thread.
 */
final class j implements ThreadFactory {
	@Override
	public Thread newThread(Runnable runnable) {
		Thread thread = new Thread(runnable, "WXPayPendingStore");
		thread.setDaemon(true);
		return thread;
	}
}
