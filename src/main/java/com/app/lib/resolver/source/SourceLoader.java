package com.app.lib.resolver.source;

import com.c.a.resolver.ResolveCallback;
import com.c.a.resolver.ResolveResult;
import com.c.a.resolver.ResolveTask;

/**
 * A SourceCallback run as a ResolveTask; the callback asks its SourceContext whether it has been
 * cancelled.
 */
public final class SourceLoader {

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
	public static ResolveTask load(SourceCallback source, ResolveCallback callback) {
		return new Loader(source, callback);
	}

	private static class Loader extends ResolveTask implements SourceContext {
		private final SourceCallback source;

		Loader(SourceCallback source, ResolveCallback callback) {
			super(callback);
			this.source = source;
		}

		@Override
		public ResolveResult resolve() {
			return source.resolveSource(this);
		}
	}
}
