/*
 * Routes an object chosen through the ObjectSelectionListener callback, together with its
 * accompanying string, to AddDialog.onObjectSelected.
 */
package com.pelrara.sametime.commui;

import com.pelrara.sametime.core.types.STObject;

class AddDialogSelectionListener
    implements ObjectSelectionListener
{
    final AddDialog addDialog;

    public void stObjectSelected(java.lang.String s, STObject stobject)
    {
        addDialog.onObjectSelected(s, stobject);
    }

    AddDialogSelectionListener(AddDialog adddialog)
    {
        addDialog = adddialog;
    }
}
