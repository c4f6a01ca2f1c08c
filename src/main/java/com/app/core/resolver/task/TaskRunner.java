package com.app.core.resolver.task;

import com.c.a.resolver.ResolveCallback;
import com.c.a.resolver.ResolveResult;
import com.c.a.resolver.ResolveTask;

/**
 * A Task run as a ResolveTask; the task asks its Control whether it has been cancelled.
 */
public final class TaskRunner {

	public interface Control {
		boolean isCancelled();
	}

	public interface Task {
		ResolveResult run(Control control);
	}

	private TaskRunner() {
	}

	/**
	 * Returns the task unstarted; execute() runs it.
	 */
	public static ResolveTask start(Task task, ResolveCallback callback) {
		return new Runner(task, callback);
	}

	private static class Runner extends ResolveTask implements Control {
		private final Task task;

		Runner(Task task, ResolveCallback callback) {
			super(callback);
			this.task = task;
		}

		@Override
		public ResolveResult resolve() {
			return task.run(this);
		}
	}
}
