/*
 * Lazily creates one process-wide cached executor. getInstance is synchronized so two threads
 * cannot create two pools.
 */
package com.miveren.faxlinebot.member.client.common.util;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The one worker pool for downloads and print jobs.
 */
public class ThreadPool {

	private static ThreadPool instance = null;
	private final ExecutorService executor = Executors.newCachedThreadPool();

	public static synchronized ThreadPool getInstance() {
		if (instance == null) {
			instance = new ThreadPool();
		}
		return instance;
	}

	public void putThread(Runnable task) {
		executor.execute(task);
	}

	/**
	 * shutdown lets queued tasks finish but refuses new ones.
	 */
	public void stop() {
		executor.shutdown();
	}
}
