/*
 * Shows a video frame scaled to the component using two off-screen images. drawRegion paints image
 * regions into a frame-sized video buffer, and update copies that buffer into a component-sized
 * display buffer before drawing it on screen; the copy is stretched to fit unless rendering mode
 * is 1. A new frame size or component size discards the buffers, fires a SizeableEvent and forces
 * the fitted size to be recomputed.
 */
package com.pelrara.sametime.streamedmedia.player;

import com.pelrara.sametime.gdk.event.SizeableEvent;
import com.pelrara.sametime.gdk.RenderingComponent;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;

public class ScaledImageCanvas extends RenderingComponent {

	/**
	 * The mode decides whether frames are stretched, so the display buffer is dropped here and
	 * rebuilt on the next repaint.
	 */
	public void setRenderingMode(int mode)
	{
	    super.setRenderingMode(mode);
	    disposeDisplayBuffers();
	    repaint();
	    return;
	}
	
	/**
	 * Mode 2, or a frame size not yet known (0x0), falls back to the superclass size; otherwise
	 * the frame size is used. A copy is returned so callers cannot change frameSize.
	 */
	public Dimension getPreferredSize() {
		Dimension dimension = null;
		if (getRenderingMode() == 2) {
			dimension = super.getPreferredSize();
	    } else if (0 == frameSize.width && 0 == frameSize.height) {	    	
	    	dimension = super.getPreferredSize();			    	
	    } else {
	    	dimension = frameSize;
	    }
		            
	    return new Dimension(dimension);
	}
	
	public void paint(Graphics g) {
		update(g);
		return;
	}
	
	/**
	 * Fits the frame inside size while keeping its aspect ratio, using the smaller of the two axis
	 * ratios after subtracting one pixel. Example: a 320x240 frame in 401x481 gives ratios 1.25
	 * and 2.0, so the result is 400x300.
	 */
	private Dimension scaleToFit(Dimension size) {
		Dimension dimension = new Dimension(size.width, size.height);
        if(size.width != frameSize.width || size.height != frameSize.height){
            float f = (float)(size.width - 1) / (float)frameSize.width;
            float f1 = (float)(size.height - 1) / (float)frameSize.height;
            if(f < f1)
                f1 = f;
            else
                f = f1;
            dimension.width = (int)((float)frameSize.width * f);
            dimension.height = (int)((float)frameSize.height * f1);
        }
        return dimension;
	}
	
	public synchronized void update(Graphics g) {
		Dimension dimension = null;
	    dimension = getSize();
	    
	    // A resize clears videoSize so the scale is recomputed, notifies size listeners and drops
	    // the display buffer that was sized for the old bounds.
	    if(lastSize.width != dimension.width || lastSize.height != dimension.height){
            lastSize.width = dimension.width;
            lastSize.height = dimension.height;
            videoSize.width = 0;
            videoSize.height = 0;
            fireSizeableEvent(new SizeableEvent(1, this));
            disposeDisplayBuffers();
        }
        if(null == videoBuffer)
            createVideoBuffer();
        if(null == displayGraphics)
        {
            if(0 != lastSize.width && 0 != lastSize.height)
                displayBuffer = createImage(lastSize.width, lastSize.height);
            if(null != displayBuffer)
                displayGraphics = displayBuffer.getGraphics();
        }
    
        if(0 == videoSize.width || 0 == videoSize.height)
            videoSize = scaleToFit(lastSize);
        if(null != displayGraphics){
            if(null != videoBuffer){
                // Mode 1 copies the frame at its own size; any other mode stretches it to the
                // fitted videoSize.
                if(1 == getRenderingMode())
                    displayGraphics.drawImage(videoBuffer, 0, 0, null);
                else
                    displayGraphics.drawImage(videoBuffer, 0, 0, videoSize.width, videoSize.height, null);
            }
            if(null != displayBuffer)
                g.drawImage(displayBuffer, 0, 0, null);
        }
        return;
	}

	
	/**
	 * Does nothing if a buffer already exists, or until setFrameSize supplies a non-zero frame
	 * size.
	 */
	public void createVideoBuffer() {
        if(null == videoBuffer){
            if(0 == frameSize.width || 0 == frameSize.height)
                return;
            videoBuffer = createImage(frameSize.width, frameSize.height);
            if(null != videoBuffer)
                videoGraphics = videoBuffer.getGraphics();
        }
        return;
	}
	
	synchronized public void setFrameSize(int i, int j) {
        // A zero dimension always forces a reset. Clearing lastSize makes the next update treat
        // the component as resized, and the old video buffer is replaced by one of the new size.
        if(frameSize.width != i || frameSize.height != j || 0 == i || 0 == j)
        {
            videoSize.width = 0;
            videoSize.height = 0;
            lastSize.width = 0;
            lastSize.height = 0;
            frameSize.width = i;
            frameSize.height = j;
            if(null != videoGraphics)
            {
                videoGraphics.dispose();
                videoGraphics = null;
            }
            if(null != videoBuffer)
            {
                videoBuffer.flush();
                videoBuffer = null;
            }
            createVideoBuffer();
            fireSizeableEvent(new SizeableEvent(1, this));
            disposeDisplayBuffers();
            repaint();
        }
        return;
	}
	
	/**
	 * Draws image into the video buffer at (i, j), clipped to the k by l rectangle there, so only
	 * that region of the frame changes. A repaint is requested even when image is null.
	 */
	synchronized public void drawRegion(int i, int j, int k, int l, Image image) {
        if(null != image){
            if(null == videoBuffer)
                createVideoBuffer();
            if(null != videoGraphics)
                if(null != videoBuffer){
                    videoGraphics.setClip(i, j, k, l);
                    videoGraphics.drawImage(image, i, j, null);
                }
        }
        repaint();
        return;
	}
	
	public void disposeDisplayBuffers() {
        if(null != displayGraphics)
        {
            displayGraphics.dispose();
            displayGraphics = null;
        }
        if(null != displayBuffer)
        {
            displayBuffer.flush();
            displayBuffer = null;
        }
        return;
	}

	
	synchronized public void disposeVideoBuffers() {
        if(null != videoGraphics)
        {
            videoGraphics.dispose();
            videoGraphics = null;
        }
        if(null != videoBuffer)
        {
            videoBuffer.flush();
            videoBuffer = null;
        }
        disposeDisplayBuffers();
        return;
	}
	
    public ScaledImageCanvas()
    {
        displayGraphics = null;
        displayBuffer = null;
        videoGraphics = null;
        videoBuffer = null;
        videoSize = null;
        lastSize = null;
        frameSize = null;
        frameSize = new Dimension(0, 0);
        lastSize = new Dimension(0, 0);
        videoSize = new Dimension(0, 0);
        return;
    }
	
    private Graphics displayGraphics;
    private Image displayBuffer;
    private Graphics videoGraphics;
    private Image videoBuffer;
    private Dimension videoSize;
    private Dimension lastSize;
    private Dimension frameSize;
 
}
