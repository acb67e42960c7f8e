package com.pelrara.sametime.conference.event;

import java.util.EventListener;

// Referenced classes of package com.pelrara.sametime.conference.event:
//            STTokenEvent

public interface STTokenListener extends EventListener
{

    /**
     * Called once for each token event delivered to this listener.
     */
    public abstract void handleTokenEvent(STTokenEvent sttokenevent);
}
