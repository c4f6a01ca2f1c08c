package com.app.lib.resolver.task;

/**
 * Stops the work a session has under way when its task is cancelled.
 */
public interface CancelHook {
	/**
	 * Called on the task's thread after its wait is interrupted.
	 */
	boolean onCancel();
}
