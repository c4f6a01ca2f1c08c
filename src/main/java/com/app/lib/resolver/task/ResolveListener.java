package com.app.lib.resolver.task;

/**
 * Starts a resolve once its session is ready; the result goes to the session's callback.
 */
public interface ResolveListener {
	/**
	 * Runs on the task's thread, which then blocks until the callback reports.
	 */
	void onReady(ResolveSession session);
}
