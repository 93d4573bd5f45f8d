/*
 * Stand-in for the sspatcher library's SSAsyncTask, which no registry serves: a task whose
 * doInBackground runs on the SSOneThreadExecutor it is executed on.
 */
package kr.co.sysavan.sspatcher;

public abstract class SSAsyncTask<Params, Progress, Result> {

	@SuppressWarnings("unchecked")
	protected abstract Result doInBackground(Params... params);

	@SuppressWarnings("unchecked")
	public void execute(SSOneThreadExecutor executor, final Params... params) {
		executor.execute(new Runnable() {
			@Override
			public void run() {
				doInBackground(params);
			}
		});
	}
}
