/*
 * Declares a streaming digest contract (update, digest, reset) and a factory that returns an
 * MD5Digest whatever algorithm name it is given.
 */
package com.pelrara.sametime.streamedmedia.broadcast;

abstract class Digest {
    abstract void reset();

    abstract byte[] digest();

    abstract void update(byte[] bytes, int offset, int length);

    abstract void update(byte[] bytes);

    static Digest create(String algorithm) {
        return new MD5Digest();
    }
}
