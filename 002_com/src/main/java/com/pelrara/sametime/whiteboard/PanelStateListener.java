package com.pelrara.sametime.whiteboard;

/**
 * Marks the drawing surface that shows the active page and takes the lock and enable states the
 * whiteboard activity passes on.
 */
interface PanelStateListener {
}
