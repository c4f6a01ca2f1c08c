package com.app.lib.resolver.task;

import android.net.Uri;

import com.c.a.resolver.ResolveOptions;
import com.c.a.resolver.ResolveResult;
import com.c.a.resolver.ResolverRegistry;

/**
 * The synchronous resolve of a resolver that works through resolveAsync.
 */
public final class ResolverAdapter {

	private ResolverAdapter() {
	}

	/**
	 * Runs the resolve on the calling thread and returns its result; no callback is told.
	 */
	public static ResolveResult resolve(ResolverRegistry.Resolver resolver, Uri uri, ResolveOptions options) {
		// Calling resolve() skips execute(), so the null callback is never used, and the call
		// blocks for as long as the resolve takes.
		return resolver.resolveAsync(uri, options, null).resolve();
	}
}
