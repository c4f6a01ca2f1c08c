package com.dralafen.proxy.core;

/**
 * What starts the caching of an item, such as a client's request.
 */
public interface CacheEvent {
}
