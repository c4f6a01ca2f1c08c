package com.app.core;

import android.os.AsyncTask;

import java.util.concurrent.Executor;

/**
 * Chooses between AsyncTask.execute and executeOnExecutor by whether an executor is given.
 */
public final class TaskUtils {

	private TaskUtils() {
	}

	/**
	 * Runs the task on the given executor, or as execute() does (AsyncTask's serial executor)
	 * when there is none.
	 */
	@SafeVarargs
	public static <A> AsyncTask<A, ?, ?> execute(Executor executor, AsyncTask<A, ?, ?> task, A... params) {
		return executor == null ? task.execute(params) : task.executeOnExecutor(executor, params);
	}
}
