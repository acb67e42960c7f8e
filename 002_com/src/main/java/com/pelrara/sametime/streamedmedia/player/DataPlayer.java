package com.pelrara.sametime.streamedmedia.player;

import com.pelrara.sametime.streamedmedia.DataController;

import java.awt.Component;

/**
 * Player of the data (graphics) facility: the stream's receiver feeds a DataStreamRenderer, which
 * draws the decoded image in a ScaledImageCanvas.
 */
public class DataPlayer extends ComponentStreamPlayer implements MediaEventHandler, DataController
{
    /**
     * The same canvas on every call; it is also handed to the open renderer, if there is one.
     */
    public Component getViewableComponent()
    {
        return getOrCreateComponent();
    }

    /**
     * The player serves as its own data controller.
     */
    public DataController getDataController()
    {
        return this;
    }

    Component createComponent()
    {
        return new ScaledImageCanvas();
    }

    StreamRenderer startRenderer(int preroll)
    {
        DataStreamRenderer r = new DataStreamRenderer(this);
        r.start(preroll);
        return r;
    }

    /**
     * The cast holds because startRenderer in this class only makes DataStreamRenderers.
     */
    void setVisibleComponent(StreamRenderer r, Component c)
    {
        ((DataStreamRenderer)r).setVisibleComponent(c);
    }
}
