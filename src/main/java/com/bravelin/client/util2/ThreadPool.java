/*
 * Hands tasks to one static pool of three threads; when all three are busy, further tasks wait in
 * its queue.
 */
package com.bravelin.client.util2;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * One shared pool of background threads for work that must stay off the main thread.
 */
public class ThreadPool {

	private static final ExecutorService executor = Executors.newFixedThreadPool(3);

	public static void execute(Runnable task) {
		executor.execute(task);
	}
}
