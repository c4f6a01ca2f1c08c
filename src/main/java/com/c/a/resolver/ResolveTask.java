package com.c.a.resolver;

import android.os.AsyncTask;

/**
 * One resolve: execute() runs it in the background and hands its result to the callback on the
 * main thread. Resolvers return it unstarted; a cancelled task reports nothing.
 */
public abstract class ResolveTask extends AsyncTask<Void, Void, ResolveResult> {
    private final ResolveCallback callback;

    protected ResolveTask(ResolveCallback callback) {
        this.callback = callback;
    }

    /**
     * The resolve itself, on the calling thread: the background half of execute(), and what the
     * synchronous resolve methods call directly.
     */
    public abstract ResolveResult resolve();

    @Override
    protected ResolveResult doInBackground(Void... params) {
        // Calls the same resolve() that synchronous callers use, so both paths share one
        // implementation.
        return this.resolve();
    }

    @Override
    protected void onPostExecute(ResolveResult result) {
        this.callback.onResolved(result);
    }
}
