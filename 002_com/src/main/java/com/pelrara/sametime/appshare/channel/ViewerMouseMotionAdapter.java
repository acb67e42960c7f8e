/*
 * Sends pointer moves and drags to the viewer's controller after translateEvent maps them to
 * remote coordinates in scaled mode, modifying the event object itself.
 */
package com.pelrara.sametime.appshare.channel;

import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;

class ViewerMouseMotionAdapter extends MouseMotionAdapter {

	private final AppShareViewer viewer;

	public void mouseMoved(MouseEvent e) {
		AppShareViewer.getInputHandler(viewer).mouseMoved(AppShareViewer.translateEvent(viewer, e));
	}
	public void mouseDragged(MouseEvent e) {
		AppShareViewer.getInputHandler(viewer).mouseDragged(AppShareViewer.translateEvent(viewer, e));
	}
	ViewerMouseMotionAdapter(AppShareViewer aViewer){
		viewer = aViewer;
	}
}
