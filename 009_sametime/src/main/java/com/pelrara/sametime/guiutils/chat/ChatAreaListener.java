package com.pelrara.sametime.guiutils.chat;

import java.util.EventListener;

/**
 * Listener for the events of a ChatArea.
 */
public interface ChatAreaListener extends EventListener {

    /** The area moved between having and not having text. */
    public void chatAreaContentChanged(ChatAreaEvent e);

    /** The area moved between having and not having a selection. */
    public void chatAreaStatusChanged(ChatAreaEvent e);

    /** A URL in the area was clicked. */
    public void chatURLClicked(ChatAreaEvent e);
}
