/*
 * Holds the four things the conference manager keeps for each attached conflet: its name, its
 * event queue, its listener and its MCS connection. Fields are set only in the constructor and
 * have no setters.
 */
package com.pelrara.sametime.conference;

import com.pelrara.sametime.auth.McsConnection;
import com.pelrara.sametime.conference.event.ChannelStatusListener;

public class ConfletEntry{

    public ConfletEventQueue getQueue(){
        return queue;
    }

    public ChannelStatusListener getCallback(){
        return callback;
    }

    public McsConnection getAttachment(){
        return attachment;
    }

    public String getEntryName(){
        return entryName;
    }

    protected ConfletEntry(String entryName,
                        ConfletEventQueue queue,
                        ChannelStatusListener callback,
                        McsConnection attachment) {

        this.entryName  = entryName;
        this.queue      = queue;
        this.callback   = callback;
        this.attachment = attachment;
    }

   private ConfletEventQueue queue            = null;
   private ChannelStatusListener callback     = null;
   /**
    * Null for the node controller entry, so users of this value check it first.
    */
   private McsConnection attachment           = null;
   private String entryName                   = null;
}
