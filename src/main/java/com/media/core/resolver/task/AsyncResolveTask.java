package com.media.core.resolver.task;

import com.c.a.resolver.ResolveCallback;
import com.c.a.resolver.ResolveResult;
import com.c.a.resolver.ResolveTask;
import com.app.core.resolver.task.TaskRunner;

/**
 * A ResolveWork run by TaskRunner; the work asks its TaskContext whether it has been
 * cancelled.
 */
public final class AsyncResolveTask {

	/**
	 * TaskRunner.Control extends this interface, so its runner must meet every method added here.
	 */
	public interface TaskContext {
		boolean isCancelled();
	}

	public abstract static class ResolveWork {
		public abstract ResolveResult resolve(TaskContext context);
	}

	private AsyncResolveTask() {
	}

	/**
	 * Returns the task unstarted; execute() runs it.
	 */
	public static ResolveTask create(final ResolveWork work, ResolveCallback callback) {
		return TaskRunner.start(new TaskRunner.Task() {
			@Override
			public ResolveResult run(TaskRunner.Control control) {
				return work.resolve(control);
			}
		}, callback);
	}
}
