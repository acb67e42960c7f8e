package com.pelrara.sametime.auth;

/**
 * Marks the parts of a meeting connection that report to a ConnectionListener: the connection
 * itself and its packet handlers.
 */
public interface ConnectionHandler {
}
