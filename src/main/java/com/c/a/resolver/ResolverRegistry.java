/*
 * Keeps an ordered list of Resolvers and returns the first one that claims a Uri or matches a
 * provider name. The legacy lookups add an instanceof check for the synchronous resolve API.
 * getInstance offers a shared registry, though the public constructor also allows separate ones.
 * executeTask runs an AsyncTask on the configured Executor through TaskUtils.
 */
package com.c.a.resolver;

import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;

import com.app.core.TaskUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.concurrent.Executor;

public class ResolverRegistry {
    private static ResolverRegistry instance = new ResolverRegistry();
    /**
     * Registration order is lookup order; duplicates are allowed and the earliest match wins.
     */
    private ArrayList<Resolver> resolvers = new ArrayList();
    private Executor executor;

    public ResolverRegistry() {
    }

    public static ResolverRegistry getInstance() {
        return instance;
    }

    public void register(Resolver resolver) {
        this.resolvers.add(resolver);
    }

    public boolean canResolve(Uri uri) {
        return this.findResolver(uri) != null;
    }

    /**
     * Returns the first resolver whose canHandle accepts the uri, or null when none does.
     */
    public Resolver findResolver(Uri uri) {
        Iterator it = this.resolvers.iterator();

        Resolver r;
        do {
            if (!it.hasNext()) {
                return null;
            }

            r = (Resolver) it.next();
        } while (!r.canHandle(uri));

        return r;
    }

    /**
     * Null in gives null out, so the legacy lookups return null both when nothing matches and when
     * the match lacks the legacy resolve method.
     */
    private LegacyResolver asLegacy(Resolver resolver) {
        return resolver instanceof LegacyResolver ? (LegacyResolver) resolver : null;
    }

    public LegacyResolver findLegacyResolver(Uri uri) {
        return this.asLegacy(this.findResolver(uri));
    }

    /**
     * Exact, case-sensitive comparison with each getProviderName(); the first match wins and null
     * means none matched.
     */
    public Resolver findResolverByName(String name) {
        Iterator it = this.resolvers.iterator();

        Resolver r;
        do {
            if (!it.hasNext()) {
                return null;
            }

            r = (Resolver) it.next();
        } while (!r.getProviderName().equals(name));

        return r;
    }

    public LegacyResolver findLegacyResolverByName(String name) {
        return this.asLegacy(this.findResolverByName(name));
    }

    public Collection<Resolver> getResolvers() {
        // Returns a shallow copy, so callers can iterate while registrations change; the Resolver
        // objects themselves are shared.
        return (Collection) this.resolvers.clone();
    }

    public Executor getExecutor() {
        return this.executor;
    }

    /**
     * May be left null; the value is passed unchanged to TaskUtils.execute.
     */
    public void setExecutor(Executor executor) {
        this.executor = executor;
    }

    public <A> AsyncTask<A, ?, ?> executeTask(AsyncTask<A, ?, ?> task, A... params) {
        return TaskUtils.execute(this.getExecutor(), task, params);
    }

    public interface Resolver {
        boolean canHandle(Uri uri);

        ResolveOptions createOptions(Bundle extras);

        ResolveTask resolveAsync(Uri uri, ResolveOptions options, ResolveCallback callback);

        String getProviderName();
    }

    @Deprecated
    public interface LegacyResolver extends Resolver {
        @Deprecated
        ResolveResult resolve(Uri uri, ResolveOptions options);
    }
}
