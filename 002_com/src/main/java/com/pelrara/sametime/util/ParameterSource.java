package com.pelrara.sametime.util;

/**
 * A source of named string parameters, such as the parameters an applet is started with;
 * {@link STProperties#loadFromParameters} reads from it.
 */
public interface ParameterSource {

    /** @return the value of the named parameter, or null when the source has none. */
    public String getParameter(String name);
}
