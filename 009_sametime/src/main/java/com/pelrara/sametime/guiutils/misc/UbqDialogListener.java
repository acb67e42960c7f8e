package com.pelrara.sametime.guiutils.misc;

/**
 * Told when a UbqDialog closes, with the index of the pressed button (-1 for none) and the
 * state of its check box.
 */
public interface UbqDialogListener {

    public void ubqDialogClosed(UbqDialog dialog, int pressedButton, boolean checkBoxState);
}
