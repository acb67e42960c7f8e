/*
 * Relays stream chat events to registered PlayerStatusListener objects. notifyChatText passes the
 * sender and text to onMessage, notifyDataLoss passes the lost count to onState, and shutdown
 * removes every listener. Each notification is logged first.
 */
package com.pelrara.sametime.streamedmedia.player;

import com.pelrara.sametime.diagnostics.Diagnostic;
import com.pelrara.sametime.gdk.RenderingComponent;

import java.util.Vector;

public class StreamChatComponent extends RenderingComponent {

    Vector listeners = new Vector();
    
    private static Diagnostic log = Diagnostic.getDiagnostic(StreamChatComponent.class.getName());
    
	/**
	 * Listeners are called while both this component's lock and the list's lock are held, so a
	 * listener that blocks stalls other notifications and shutdown.
	 */
	public synchronized void notifyDataLoss(int numLost) {
		int j = 0;
		log.detail(new StringBuffer().append("(SCC) - dataLossIndication #:").append(numLost).toString());
        synchronized (listeners) {
            for(j = 0; j < listeners.size(); j++)
            {
                ((PlayerStatusListener)listeners.elementAt(j)).onState(numLost);
            }
            return;
        }
    }

    public synchronized void notifyChatText(String senderName, String chatText){
    	int i = 0;
    	log.detail(new StringBuffer().append("(SCC) - addChatText n:[").append(senderName).append("] t:[").append(chatText).append("]").toString());
    	synchronized (listeners) {
    		for(i = 0; i < listeners.size(); i++)
            {
                ((PlayerStatusListener)listeners.elementAt(i)).onMessage(senderName, chatText);
            }
            return;
        }
    }

    public synchronized void shutdown(){
    	log.detail("(SCC) shutdown...");
        // Empties the list from the front; listeners must be added again to receive later events.
        for(; !listeners.isEmpty(); listeners.removeElementAt(0));
        return;
    }
    
    public void removeListener(PlayerStatusListener playerstatuslistener) {
        listeners.removeElement(playerstatuslistener);
        return;
    }

    /**
     * Null listeners are ignored; a listener added twice is called twice.
     */
    public void addListener(PlayerStatusListener playerstatuslistener) {
        if(null != playerstatuslistener)
        {
            listeners.addElement(playerstatuslistener);
            return;
        } else
        {
            return;
        }
    }

    public StreamChatComponent()
    {
        log.detail("(SCC) StreamChatComponent - constructed...");
        return;
    }
}
