package app.fileops;

import app.executor.LimitedExecutor;
import app.executor.TagExecutor;

import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * A task executors manager.
 * 
 * This manager defines two executors:
 * 
 * - short pool executor
 * - long pool executor, sized by the CPU count
 */
public class TaskExecutors {

	/**
	 * Created lazily by getThreadPool and replaced after a shutdown.
	 */
	public static ThreadPoolExecutor threadPool;

	/**
	 * Executor singleton
	 */
	public static final TaskExecutors instance = new TaskExecutors();
	
	/**
	 * Core parallelism
	 */
	public static final int cpuCount = Runtime.getRuntime().availableProcessors();

	/**
	 * Thread factory for allocating threads
	 */
	public static final ThreadFactory threadFactory = new ThreadFactory() {

		public final AtomicInteger nextId = new AtomicInteger(1);

		@Override
		public Thread newThread(Runnable runnable) {
			// Threads are named "Task #1", "Task #2" and so on. The counter is shared by every
			// pool this factory serves, including recreated ones.
			return new Thread(runnable, "Task" + " #" + nextId.getAndIncrement());
		}
	};
	
	public static final LimitedExecutor shortPool = new LimitedExecutor(20, 512);
	/**
	 * The width is the CPU count clamped to 2..4. One CPU gives 2 and eight CPUs give 4.
	 */
	public static final LimitedExecutor longPool = new LimitedExecutor(Math.min(Math.max(2, cpuCount), 4), 512);

	public static final TagExecutor shortExecutor = new TagExecutor(shortPool, true);
	public static final TagExecutor longExecutor = new TagExecutor(longPool, true);

	static {
		new TagExecutor(new LimitedExecutor(Math.min(Math.max(2, cpuCount), 4), 1024));
	}
	
	public final TagExecutor getLongExecutor() {
		return longExecutor;
	}
	
	public final TagExecutor getShortExecutor() {
		return shortExecutor;
	}

	/**
	 * Get the thread pool (can be used for starting the threads as a group)
	 */
	public final ThreadPoolExecutor getThreadPool() {
		if (threadPool == null || threadPool.isShutdown()) {
			// With no core threads and a SynchronousQueue, every task needs an idle thread or a
			// new one. Idle threads end after 60 s. Beyond 256 busy threads, new tasks are
			// rejected with RejectedExecutionException.
			threadPool = new ThreadPoolExecutor(0, 256, 60, TimeUnit.SECONDS,new SynchronousQueue<Runnable>(), threadFactory);
		}
		return threadPool;
	}
}
