/*
 * Stand-in for the sspatcher library's SSOneThreadExecutor, which no registry serves: one named
 * worker thread that runs the tasks handed to it in order.
 */
package kr.co.sysavan.sspatcher;

import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

public class SSOneThreadExecutor implements Executor {
	private volatile int mPriority = Thread.NORM_PRIORITY;
	private final ExecutorService mExecutor;

	public SSOneThreadExecutor(final String name) {
		mExecutor = Executors.newSingleThreadExecutor(new ThreadFactory() {
			@Override
			public Thread newThread(Runnable r) {
				Thread t = new Thread(r, name);
				t.setDaemon(true);
				t.setPriority(mPriority);
				return t;
			}
		});
	}

	public void setThreadPriority(int priority) {
		mPriority = priority;
	}

	@Override
	public void execute(Runnable command) {
		mExecutor.execute(command);
	}
}
