package com.pelrara.sametime.gdk.event;

import com.pelrara.sametime.diagnostics.Diagnostic;
import com.pelrara.sametime.util.TypedValue;

import java.awt.Dimension;

/**
 * Carries either a rendering mode or a size, depending on the constructor; the other stays 0 or
 * null.
 */
public class SizeableEvent extends TypedValue {
    private int Rendering_Mode = 0;
    private Dimension Size = null;
    private static Diagnostic Diagnostics = null;
    
    /**
     * Event type for a change of the rendering mode.
     */
    public static final int MODE_CHANGED = 2;
    
    /**
     * Event type for a change of the size.
     */
    public static final int SIZE_CHANGED = 1;

    
    /**
     * Dispatches on the event type; any other type only logs a debug message and calls no
     * listener.
     */
    public void deliver(SizeableListener listener) {
        switch (getType()) {
        case SIZE_CHANGED: listener.sizeChanged(this); break;
        case MODE_CHANGED: listener.modeChanged(this); break;
        default: Diagnostics.debug("illegal event");
        }
    }
    
    /**
     * Retrive the renedering mode used by the component that this event is representing.
     * @return  The rendering mode, 0 if none was given.
     */
    public int getRenderingMode() {
        return Rendering_Mode;
    }

    /**
     * Retrive the size of the omponent. This method can return a null pointer.
     * @return  The size of the component, this can be a null pointer.
     */
    public Dimension getSize() {
        return Size;
    }

    /**
     * Constructor, mode has changed.
     * @param type  The type of this sizeable event, {@link #MODE_CHANGED}.
     * @param cRenderingMode  The new rendering mode.
     * @param source    The class isntacne that sanded out this event.
     */
    public SizeableEvent(int type, int cRenderingMode, Object source) {
        super(type, source);
        Rendering_Mode = cRenderingMode;
    }

    /**
     * Constructor, size has changed.
     * @param type  The type of this sizeable event, {@link #SIZE_CHANGED}.
     * @param cRenderingSize  If the size of the component needs to be shipped in this event. This argument can be null.
     * @param source    The class isntacne that sanded out this event.
     */
    public SizeableEvent(int type, Dimension cRenderingSize, Object source) {
        super(type, source);
        Size = cRenderingSize;
    }

    /**
     * Constructor.
     * @param type  The type of this sizeable event, as an example {@link #SIZE_CHANGED}.
     * @param source    The class isntacne that sanded out this event.
     */
    public SizeableEvent(int type, Object source) {
        super(type, source);
    }

    static {
        Diagnostics = Diagnostic.getDiagnostic("SizeableEvent");
    }
}
