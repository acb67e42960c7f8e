package com.pelrara.sametime.streamedmedia;

import java.awt.Component;

/**
 * A media controller whose chat is shown through an AWT component.
 */
public
interface ChatController extends MediaController {

/**
 * Gets the <code>Component</code> associated with this chat controller.
 * @return The chat <code>Component</code>.
 */
public Component getComponent();

}
