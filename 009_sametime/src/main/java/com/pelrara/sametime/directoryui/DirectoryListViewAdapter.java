/*
 * Implements both listener callbacks with empty bodies, so subclasses override only what they
 * need.
 */
package com.pelrara.sametime.directoryui;

/**
 * Treeview listener adapter.
 */
public class DirectoryListViewAdapter implements DirectoryListViewListener {

	public void selectionChanged(DirectoryListViewEvent e) {}

	public void nodeDoubleClicked(DirectoryListViewEvent e) {}

}
