package com.app.lib.resolver.task;

import com.c.a.resolver.ResolveCallback;

/**
 * One running resolve, as its ResolveListener sees it.
 */
public interface ResolveSession {
	/**
	 * Reporting through this callback, from any thread, ends the task's wait.
	 */
	ResolveCallback getCallback();

	boolean isCancelled();

	void setCancelHook(CancelHook hook);
}
