/*
 * Sends key press events to AddDialog.onKeyPressed and key release events to onKeyReleased. Key
 * typed events fall through to KeyAdapter's empty default.
 */
package com.pelrara.sametime.commui;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

class AddDialogKeyAdapter extends KeyAdapter
{
    final AddDialog addDialog;

    public void keyReleased(KeyEvent keyevent)
    {
        addDialog.onKeyReleased(keyevent);
    }

    public void keyPressed(KeyEvent keyevent)
    {
        addDialog.onKeyPressed(keyevent);
    }

    AddDialogKeyAdapter(AddDialog adddialog)
    {
        addDialog = adddialog;
    }
}
