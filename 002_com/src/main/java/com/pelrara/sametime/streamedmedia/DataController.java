package com.pelrara.sametime.streamedmedia;

import java.awt.Component;

/**
 * A media controller whose data is shown through an AWT component.
 */
public interface DataController extends MediaController {

/**
 * Gets a viewable <code>Component</code> for the data.
 * @return The <code>Component</code>.
 */
public Component getViewableComponent();

}
