/*
 * Empty SizeableListener, so subclasses override only the callbacks they need.
 */
package com.pelrara.sametime.gdk.event;

public class SizeableAdapter implements SizeableListener {
    public void sizeChanged(SizeableEvent evt) {
    }

    public void modeChanged(SizeableEvent evt) {
    }
}
