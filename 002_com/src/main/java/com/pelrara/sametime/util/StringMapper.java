/*
 * Maps one string to another; each implementer defines the mapping.
 */
package com.pelrara.sametime.util;

public interface StringMapper {

    public String map(String paramString);
    
}
