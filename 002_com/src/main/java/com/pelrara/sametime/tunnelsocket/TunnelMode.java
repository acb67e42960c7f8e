package com.pelrara.sametime.tunnelsocket;

// TunnelMode.java - This is just a basic "enum" class
class TunnelMode
{
    // ----- PRIVATE -----
    private TunnelMode() {}
    // ----- PACKAGE -----
    static final TunnelMode IDLE = new TunnelMode();
    /**
     * Instances are compared by identity; the private constructor keeps these three as the only
     * values.
     */
    static final TunnelMode PENDING = new TunnelMode();
    static final TunnelMode ACTIVE = new TunnelMode();
    
    // ----- PUBLIC -- NONE -----
}
