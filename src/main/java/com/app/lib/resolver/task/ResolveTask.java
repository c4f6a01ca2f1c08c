package com.app.lib.resolver.task;

import com.c.a.resolver.ResolveCallback;
import com.c.a.resolver.ResolveResult;

import java.util.concurrent.CountDownLatch;

/**
 * A resolve whose listener reports through its session's callback, from any thread: the task's
 * thread waits for that report. Cancelling the task with cancel(true) runs the session's cancel
 * hook.
 */
public class ResolveTask extends com.c.a.resolver.ResolveTask implements ResolveSession {

	private final ResolveListener listener;
	private final CountDownLatch reported = new CountDownLatch(1);
	private volatile ResolveResult result;
	private volatile CancelHook cancelHook;

	private ResolveTask(ResolveCallback callback, ResolveListener listener) {
		super(callback);
		this.listener = listener;
	}

	/**
	 * Returns the task unstarted; execute() runs it.
	 */
	public static ResolveTask start(ResolveCallback callback, ResolveListener listener) {
		return new ResolveTask(callback, listener);
	}

	@Override
	public ResolveResult resolve() {
		// onReady runs before the wait, so the listener may report at any time, even before
		// onReady returns.
		listener.onReady(this);
		try {
			// Waits with no timeout. A listener that never reports holds the thread until
			// cancel(true) interrupts it.
			reported.await();
		} catch (InterruptedException e) {
			CancelHook hook = cancelHook;
			if (hook != null) {
				hook.onCancel();
			}
			// Nothing reaches the callback here, since a cancelled task reports nothing.
			return null;
		}
		return result;
	}

	@Override
	public ResolveCallback getCallback() {
		return new ResolveCallback() {
			@Override
			public void onResolved(ResolveResult r) {
				// Written before countDown, so the waiting thread sees it once await returns.
				result = r;
				reported.countDown();
			}
		};
	}

	@Override
	public void setCancelHook(CancelHook hook) {
		cancelHook = hook;
	}
}
