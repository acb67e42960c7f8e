package com.pelrara.sametime.auth;

/**
 * Marks a handler of MCS data packets on a meeting connection channel.
 */
public interface McsDataHandler {
}
