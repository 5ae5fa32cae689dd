/*
 * Gives Glide a cache signature built only from the text form of any object, so changing that
 * object changes the cached entry.
 */
package com.lorranix.android.util;

import com.bumptech.glide.load.Key;

import java.security.MessageDigest;

/** A Glide signature: a changed key loads the image afresh even when its URL is the same. */
public class ImageCacheKey implements Key {
    private final String key;

    public ImageCacheKey(Object key) {
        // String.valueOf turns a null key into the text "null" instead of failing.
        this.key = String.valueOf(key);
    }

    @Override
    public void updateDiskCacheKey(MessageDigest digest) {
        // Only the key text goes into the digest, so two keys with equal text share one disk cache
        // entry.
        digest.update(key.getBytes(CHARSET));
    }

    @Override
    public boolean equals(Object o) {
        // Equality and the hash both use the key text alone, which matches what goes into the disk
        // cache key.
        return o instanceof ImageCacheKey && key.equals(((ImageCacheKey) o).key);
    }

    @Override
    public int hashCode() { return key.hashCode(); }
}
