package com.pelrara.sametime.gdk.event;

import java.util.EventObject;

/**
 * Mode and dimension are not validated; the one-argument constructor leaves MODE_FLEXIBLE and
 * dimension 0.
 */
public class ResizeEvent extends EventObject {
    /**
     * Flexible rendering mode.
     */ 
    public static final int MODE_FLEXIBLE = 0;

    /**
     * Fixed rendering mode.
     */ 
    public static final int MODE_FIXED = 1;
    
    private int renderingMode = MODE_FLEXIBLE;
    private int dimension = 0;

    /**
     * Get the rendering mode.
     * @return The rendering mode.
     * @see ResizeEvent#MODE_FIXED
     * @see ResizeEvent#MODE_FLEXIBLE
     */
    public int getRenderingMode() {
        return renderingMode;
    }

    /**
     * Set the rendering mode.
     * @param mode The rendering mode.
     * @see ResizeEvent#MODE_FIXED
     * @see ResizeEvent#MODE_FLEXIBLE
     */
    public void setRenderingMode(int mode) {
        renderingMode = mode;
    }
    
    /**
     * Get the dimension of the component that need to be resized.
     * @return The dimension.
     */
    public int getDimension() {
        return dimension;
    }
    
    /**
     * Set the dimension of the component that need to be resized.
     * @param dim The dimension.
     */
    public void setDimension(int dim) {
        dimension = dim;
    }

    public ResizeEvent(Object source) {
        super(source);
    }
    
    /**
     * Argument order is dimension, then mode, then source.
     */
    public ResizeEvent(int dimension, int mode, Object source) {
        super(source);
        setRenderingMode(mode);
        setDimension(dimension);
    }
}
