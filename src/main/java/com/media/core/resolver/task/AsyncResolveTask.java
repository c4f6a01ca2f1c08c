package com.media.core.resolver.task;

import com.c.a.resolver.ResolveCallback;
import com.c.a.resolver.ResolveResult;
import com.c.a.resolver.ResolveTask;

/**
 * A ResolveWork run as a ResolveTask; the work asks its TaskContext whether it has been
 * cancelled.
 */
public final class AsyncResolveTask {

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
	public static ResolveTask create(ResolveWork work, ResolveCallback callback) {
		return new Runner(work, callback);
	}

	private static class Runner extends ResolveTask implements TaskContext {
		private final ResolveWork work;

		Runner(ResolveWork work, ResolveCallback callback) {
			super(callback);
			this.work = work;
		}

		@Override
		public ResolveResult resolve() {
			return work.resolve(this);
		}
	}
}
