package com.pelrara.sametime.streamedmedia;

import java.awt.Component;

/**
 * A media controller whose questions are shown through an AWT component.
 */
public
interface QuestionController extends MediaController {

/**
 * Gets the <code>Component</code> that has viewable questions.
 * @return The <code>Component</code> used to view questions.
 */
public Component getViewableComponent();

}
