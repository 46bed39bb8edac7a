package de.melratix.androidapp.util;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.InterruptedIOException;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * Runs call() on an executor and reports back on the main thread: onSuccess, or onException
 * (onInterrupted when call() was interrupted), then onFinally. onPreExecute runs inside execute(),
 * on the caller's thread; when it throws, call() is not run.
 * The task injects itself through the application's Injector, like DaggerBroadcastReceiver, so
 * subclasses can use their injected fields right after super(context).
 */
public abstract class DaggerAsyncTask<T> implements Callable<T> {

	private static final ExecutorService DEFAULT_EXECUTOR = Executors.newCachedThreadPool();

	private final Handler handler = new Handler(Looper.getMainLooper());
	private final ExecutorService executor;
	private Future<?> future;

	public DaggerAsyncTask(Context context) {
		this(context, DEFAULT_EXECUTOR);
	}

	public DaggerAsyncTask(Context context, ExecutorService executor) {
		this.executor = executor;
		((Injector) context.getApplicationContext()).inject(this);
	}

	@Override
	public abstract T call() throws Exception;

	protected void onPreExecute() throws Exception {
	}

	protected void onSuccess(T result) throws Exception {
	}

	protected void onException(Exception e) {
	}

	protected void onInterrupted(Exception e) {
		onException(e);
	}

	protected void onFinally() {
	}

	public void execute() {
		try {
			onPreExecute();
		} catch (Exception e) {
			report(null, e);
			return;
		}
		future = executor.submit(new Runnable() {
			@Override
			public void run() {
				try {
					report(call(), null);
				} catch (Exception e) {
					report(null, e);
				}
			}
		});
	}

	/**
	 * Interrupts call() if it is running when mayInterruptIfRunning is set; a task that has not
	 * started yet never runs and reports nothing.
	 */
	public boolean cancel(boolean mayInterruptIfRunning) {
		return future != null && future.cancel(mayInterruptIfRunning);
	}

	private void report(final T result, final Exception error) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				try {
					if (error == null) {
						onSuccess(result);
					} else if (error instanceof InterruptedException || error instanceof InterruptedIOException) {
						onInterrupted(error);
					} else {
						onException(error);
					}
				} catch (Exception e) {
					onException(e);
				} finally {
					onFinally();
				}
			}
		});
	}
}
