/*
 * Holds one process-wide pool of four worker threads that runs the tasks handed to execute. The
 * pool is created on the first getInstance call and shared after that. Tasks beyond the four
 * running ones wait in the pool's unbounded queue.
 */
package cc.ralvifen.zlin.hibuzz.u.tool;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * 全局共享的线程池(图片加载, 服务器时间等后台任务)
 * The workers are daemon threads, so a pending task never keeps the process alive.
 */
public class ThreadExecutorHelper {

	private static final int POOL_SIZE = 4;
	private static ThreadExecutorHelper instance;

	private final ExecutorService executor;

	private ThreadExecutorHelper() {
		final AtomicInteger count = new AtomicInteger();
		executor = Executors.newFixedThreadPool(POOL_SIZE, new ThreadFactory() {
			@Override
			public Thread newThread(Runnable r) {
				// Threads are numbered 1, 2, 3 and so on as the pool creates them, so every name
				// is unique.
				Thread t = new Thread(r, "hibuzz-worker-" + count.incrementAndGet());
				t.setDaemon(true);
				return t;
			}
		});
	}

	/**
	 * Synchronized so that two threads calling at the same moment cannot create two pools.
	 */
	public static synchronized ThreadExecutorHelper getInstance() {
		if (instance == null) {
			instance = new ThreadExecutorHelper();
		}
		return instance;
	}

	public void execute(Runnable task) {
		executor.execute(task);
	}
}
