/*
 * Sends button presses and releases, mapped to remote coordinates, to the viewer's controller and
 * takes focus on press; pointer entry and exit switch the keyboard adapter on and off.
 */
package com.pelrara.sametime.appshare.channel;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

class ViewerMouseAdapter extends MouseAdapter {

	private final AppShareViewer viewer;

	public void mouseExited(MouseEvent e){
	    viewer.disableKeyAdapter();
	}
	public void mouseEntered(MouseEvent e){
		viewer.enableKeyAdapter();
	}
	public void mouseReleased(MouseEvent e) {
		AppShareViewer.getInputHandler(viewer).mouseReleased(AppShareViewer.translateEvent(viewer, e));
	}
	public void mousePressed(MouseEvent e) {
		AppShareViewer.getInputHandler(viewer).mousePressed(AppShareViewer.translateEvent(viewer, e));
		viewer.requestFocus();
	}
	ViewerMouseAdapter(AppShareViewer aViewer){
		viewer = aViewer;
	}
}
