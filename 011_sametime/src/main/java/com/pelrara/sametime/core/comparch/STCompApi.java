package com.pelrara.sametime.core.comparch;

/**
 * The API a component registers with its session; STSession.getCompApi hands it out by component
 * name.
 */
public interface STCompApi {
}
