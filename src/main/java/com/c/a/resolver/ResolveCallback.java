/*
 * Receives the outcome of an asynchronous resolve, whether success or error.
 */
package com.c.a.resolver;

public interface ResolveCallback {
    void onResolved(ResolveResult result);
}
