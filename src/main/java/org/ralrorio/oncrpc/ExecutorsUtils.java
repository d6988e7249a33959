package org.ralrorio.oncrpc;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Shared executor running tasks on daemon threads.
 */
public class ExecutorsUtils {
	
	private final static ExecutorService _executor;
	static {
		// A SynchronousQueue holds no tasks, so each task runs on an idle or new thread. Once 2048
		// threads are busy, execute throws RejectedExecutionException.
		_executor = new ThreadPoolExecutor( 8, 2048, 3, TimeUnit.MINUTES, new SynchronousQueue<Runnable>(), new InternalThreadFactory() );
	}
	
	private static class InternalThreadFactory implements ThreadFactory {
		
		private final ThreadGroup group;
		
		public InternalThreadFactory() {
			group = new ThreadGroup( "oncrpc threads" );
			// Only the group is non-daemon. Each thread is made daemon in newThread, so pool
			// threads do not keep the JVM alive.
			group.setDaemon( false );
		}
		
		@Override
		public Thread newThread( final Runnable r ) {
			final Thread th = new Thread( group, r, "OncRpcExec-" + _count.incrementAndGet() );
			th.setDaemon( true );
			return th;
		}
	}
	
	/**
	 * Read only when a thread is created on execute, after class initialization, so its place
	 * after the static block does not matter.
	 */
	private static final AtomicInteger _count = new AtomicInteger();
	
	/**
	 * Runs the task on a daemon thread of the shared pool. Core pool size is 8, max pool size is 2048; idle threads above the core size end
	 * after 3 minutes.
	 */
	public static void executeNowOnDaemon( final Runnable run ) {
		_executor.execute( run );
	}
}
