package com.pelrara.sametime.streamedmedia.player;

import com.pelrara.sametime.streamedmedia.ChatController;

import java.awt.Component;

/**
 * Player of the chat facility: the stream's receiver feeds a ChatStreamRenderer, which shows each
 * chat line in a StreamChatComponent.
 */
public class ChatPlayer extends ComponentStreamPlayer implements MediaEventConsumer, ChatController
{
    /**
     * The same component on every call; it is also handed to the open renderer, if there is one.
     */
    public Component getComponent()
    {
        return getOrCreateComponent();
    }

    public ChatController getStreamController()
    {
        return this;
    }

    Component createComponent()
    {
        return new StreamChatComponent();
    }

    StreamRenderer startRenderer(int preroll)
    {
        ChatStreamRenderer r = new ChatStreamRenderer(this);
        r.start(preroll);
        return r;
    }

    /**
     * The cast holds because startRenderer in this class only makes ChatStreamRenderers.
     */
    void setVisibleComponent(StreamRenderer r, Component c)
    {
        ((ChatStreamRenderer)r).setVisibleComponent(c);
    }
}
