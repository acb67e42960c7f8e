/*
 * Base for community events: an STEvent whose source package code can replace after construction.
 */
package com.pelrara.sametime.community;

import com.pelrara.sametime.core.comparch.STEvent;

abstract class CommunityEvent
        extends STEvent {

    void setSource(Object source) {
        this.source = source;
    }

    public CommunityEvent(Object source, int type) {
        super(source, type);
    }

}
