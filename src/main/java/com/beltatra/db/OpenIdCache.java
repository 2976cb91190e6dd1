/*
 * An LRU cache in which every entry weighs one, so its size bound is a maximum entry count; it
 * also keeps a reference to the owning repository.
 */
package com.beltatra.db;

import android.support.v4.util.LruCache;

public final class OpenIdCache extends LruCache {
    final UserRepository owner;

    public OpenIdCache(UserRepository repository, int size) {
        super(size);
        this.owner = repository;
    }

    @Override
    protected final int sizeOf(Object key, Object value) {
        return 1;
    }
}
