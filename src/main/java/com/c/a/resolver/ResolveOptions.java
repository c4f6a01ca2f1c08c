/*
 * Marker type for per-resolver options; DailymotionHandler casts it to its own Options class.
 */
package com.c.a.resolver;

public interface ResolveOptions {
}
