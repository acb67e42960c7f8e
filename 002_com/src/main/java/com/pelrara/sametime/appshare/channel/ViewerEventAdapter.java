/*
 * Applies frame callbacks from AppShareController to an AppShareViewer: overlay source and
 * position, remote size, drawing of updated regions into the offscreen buffer, and cursor changes.
 * State updates hold displayTarget's monitor, which is the lock paint and setRemoteSize use when
 * the viewer passes itself as the target.
 */
package com.pelrara.sametime.appshare.channel;

import com.pelrara.sametime.appshare.frame.FrameAdapter;
import com.pelrara.sametime.appshare.frame.FrameEvent;

import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Point;
import java.awt.image.MemoryImageSource;

class ViewerEventAdapter extends FrameAdapter {

	private final AppShareViewer viewer;
	private AppShareViewer displayTarget = null;

	/**
	 * A new pixel source flushes the cached overlay image so paint rebuilds it; the data length
	 * becomes the sharing state.
	 */
	public void frameDetached(FrameEvent e) {
		synchronized (displayTarget) {
			MemoryImageSource imageSource = e.getPixelSource();
			if (imageSource != AppShareViewer.getImageSource(viewer)) {
				AppShareViewer.setImageSource(viewer, imageSource);
				if( AppShareViewer.getRenderedImage(viewer)!=null ){
					AppShareViewer.getRenderedImage(viewer).flush();
					AppShareViewer.setRenderedImage( viewer, null );
				}
			}
			AppShareViewer.setSharingState(viewer, e.getDataLength());
			AppShareViewer.setOffsetX(viewer, e.getOrigin().x);
			AppShareViewer.setOffsetY(viewer, e.getOrigin().y);
			viewer.repaint();
		}
	}
	public void frameMoved(FrameEvent e) {
		displayTarget.setRemoteSize(e.getSize());
	}

	/**
	 * Draws the region image at the hot spot into the offscreen buffer, clipped to the maximum
	 * size, then repaints just that area. In unscaled mode, a zero region at the origin repaints
	 * everything.
	 */
	public void frameHidden(FrameEvent e) {
		Graphics gc = null;		Image image = null;		Point  p = null;		Dimension size = null;
		synchronized (displayTarget) {
			p = e.getHotSpot();
			image = e.getImage();
			size = e.getMaxSize();
			gc = AppShareViewer.getOffscreenGraphics(displayTarget);

			if (null != image) {
				if (null != gc) {
					gc.setClip( p.x, p.y, size.width, size.height );
					gc.drawImage( image, p.x, p.y, null );
				} else
					AppShareViewer.getViewerLog().info("repaintRequest - NO GRAPHICS!");
			}

			if(viewer.getRenderingMode()==1){
				// an empty region means the whole view
				if( 0==p.x && 0==p.y && 0==size.width && 0==size.height )
					viewer.repaint();
				else
					viewer.repaint( p.x,p.y,size.width,size.height );
			} else {
				// The scaled area is widened by 2 pixels on each side to cover rounding. At scale
				// 0.5, hot spot (10,10) with size 100x50 repaints (3,3,54,29).
				viewer.repaint(
					( int )( p.x * AppShareViewer.getScaleX(viewer) ) - 2,
					( int )( p.y * AppShareViewer.getScaleY(viewer) ) - 2,
					( int )( size.width * AppShareViewer.getScaleX(viewer) ) + 4,
					( int )( size.height * AppShareViewer.getScaleY(viewer) ) + 4);
			}
		}
	}
	public void frameResized(FrameEvent e) {
		// The cursor is changed only while the controller reports sharing.
		if ( AppShareViewer.getInputHandler(viewer).isSharing() ) {
			if (e.isEnabled()) {
				displayTarget.setCursor(Cursor.getPredefinedCursor( Cursor.CROSSHAIR_CURSOR ));
			} else {
				displayTarget.setCursor( Cursor.getPredefinedCursor( Cursor.DEFAULT_CURSOR ));
			}
		}
	}
	public void frameOpened(FrameEvent e) {
		if ( !e.isDirty() ) { 
			displayTarget.setCursor(Cursor.getPredefinedCursor( Cursor.DEFAULT_CURSOR ));
		}
		viewer.repaint();
	}
	protected ViewerEventAdapter (AppShareViewer theViewer, AppShareViewer dTarget)
	{
		viewer = theViewer;
		// Handlers lock on and draw to displayTarget, so it must be non-null.
		displayTarget = ( dTarget != null ? dTarget : null );
	}

}
