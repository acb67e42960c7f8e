/*
 * Rendering component that keeps a list of StreamURLListeners and passes data-loss counts and
 * added URLs to each one in list order. It holds both the component lock and the list lock while
 * calling out.
 */
package com.pelrara.sametime.streamedmedia.player;

import com.pelrara.sametime.gdk.RenderingComponent;

import java.util.Vector;

public class StreamURLComponent extends RenderingComponent {
  
    /**
     * Duplicates are allowed; a listener added twice is called twice.
     */
    private Vector listeners = new Vector();


    public synchronized void notifyDataLoss(int numLost) {
        System.out.println("(SUC) - dataLossIndication #:" + numLost);

        StreamURLListener temp = null;

        synchronized (listeners) {
            for (int i=0; i < listeners.size(); i++) {
                temp = (StreamURLListener) listeners.elementAt(i);
                (temp).onDataLoss(numLost);
            }
        }
    }

    public synchronized void notifyURLAdded(String url) {
        System.out.println("(SUC) addURL url:[" + url + "]");

        StreamURLListener temp = null;

        synchronized (listeners) {
            for (int i=0; i < listeners.size(); i++) {
                temp = (StreamURLListener) listeners.elementAt(i);
                (temp).onUrlAdded(url);
            }
        }
    }

    synchronized public void shutdown() {
        System.out.println("(SUC) shutdown...");

        // Empties the list; listeners added afterwards are notified again.
        while (!listeners.isEmpty()) {
            listeners.removeElementAt(0);
        }
    }

    /**
     * removeElement drops only the first matching entry.
     */
    public void removeListener(StreamURLListener l) {
        listeners.removeElement(l);
    }

    /**
     * Null listeners are ignored, so the notify loops never meet a null entry.
     */
    public void addListener(StreamURLListener l) {
        if (null != l) {
            listeners.addElement(l);
        }
    }

    public StreamURLComponent() {
        System.out.println("(SUC) StreamURLComponent - constructed...");
    }
}
