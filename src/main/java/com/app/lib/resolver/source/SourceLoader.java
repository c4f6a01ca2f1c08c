package com.app.lib.resolver.source;

import com.c.a.resolver.ResolveCallback;
import com.c.a.resolver.ResolveResult;
import com.c.a.resolver.ResolveTask;
import com.app.core.resolver.task.TaskRunner;

/**
 * A SourceCallback run by TaskRunner; the callback asks its SourceContext whether it has been
 * cancelled.
 */
public final class SourceLoader {

	/**
	 * TaskRunner.Control extends this, so any method added here must also be met by its runner.
	 */
	public interface SourceContext {
		boolean isCancelled();
	}

	public interface SourceCallback {
		ResolveResult resolveSource(SourceContext context);
	}

	private SourceLoader() {
	}

	/**
	 * Returns the task unstarted; execute() runs it.
	 */
	public static ResolveTask load(final SourceCallback source, ResolveCallback callback) {
		return TaskRunner.start(new TaskRunner.Task() {
			@Override
			public ResolveResult run(TaskRunner.Control control) {
				// The control is the TaskRunner task itself, so isCancelled here tracks
				// cancellation of the returned task.
				return source.resolveSource(control);
			}
		}, callback);
	}
}
