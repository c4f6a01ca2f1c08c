package com.app.core.resolver.task;

import com.c.a.resolver.ResolveCallback;
import com.c.a.resolver.ResolveResult;
import com.c.a.resolver.ResolveTask;
import com.app.lib.resolver.source.SourceLoader.SourceContext;
import com.media.core.resolver.task.AsyncResolveTask.TaskContext;

/**
 * A Task run as a ResolveTask; the task asks its Control whether it has been cancelled.
 * SourceLoader and AsyncResolveTask hand their work on to this runner, so its Control is their
 * context as well.
 */
public final class TaskRunner {

	/**
	 * One runner object serves as SourceContext, TaskContext and Control, so all three
	 * cancellation checks read the same task state.
	 */
	public interface Control extends SourceContext, TaskContext {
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

	/**
	 * AsyncTask's own isCancelled meets Control, so no extra code is needed here.
	 */
	private static class Runner extends ResolveTask implements Control {
		private final Task task;

		Runner(Task task, ResolveCallback callback) {
			super(callback);
			this.task = task;
		}

		@Override
		public ResolveResult resolve() {
			// Runs on the AsyncTask thread under execute(), or on the caller's thread when
			// resolve() is called directly.
			return task.run(this);
		}
	}
}
