/*
 * Receives group content query results for a GroupContentDialog. A successful query goes to
 * addGroupMembers with its event. A failed query goes to removeContentListener instead, and no
 * members are added.
 */
package com.pelrara.sametime.commui;

import com.pelrara.sametime.lookup.GroupContentEvent;
import com.pelrara.sametime.lookup.GroupContentListener;

class GroupContentDialogListener
    implements GroupContentListener
{
    final GroupContentDialog groupContentDialog;

    public void queryGroupContentFailed(GroupContentEvent groupcontentevent)
    {
        groupContentDialog.removeContentListener(groupcontentevent);
    }

    GroupContentDialogListener(GroupContentDialog groupcontentdialog)
    {
        groupContentDialog = groupcontentdialog;
    }

    public void groupContentQueried(GroupContentEvent groupcontentevent)
    {
        groupContentDialog.addGroupMembers(groupcontentevent);
    }
}
