package com.pelrara.sametime.util;

/**
 * Marks a class that loads native code on behalf of the toolkit.
 */
public interface Launchable {
}
