package com.pelrara.sametime.chatui.invitation;

import com.pelrara.sametime.core.constants.EncLevel;
import com.pelrara.sametime.core.types.STUser;

import java.awt.Dialog;
import java.util.Vector;

/** 
* This listener client interface. The <em>Send</em> button pressed
* at the invitation dialogs causes the <code>inviteDlgSendClicked()</code>
* method to be called.
*/
public interface InviteDialogListener
{
    /** 
    * This method is called when an invitation is send
    * from the invitation dialog.
    *@param invitationDlg The invitation dialog.
    *@param name The name of the meeting.
    *@param message The invitation message.
    *@param users An array of STWatchedUser objects with user's to invite.
    *@param encLevel The encoding level for the meeting.
    *@param meetingAttrs A Vector of Integers representing tools for invite.
    */

    public void inviteDlgSendClicked(
                    Dialog invitationDlg,
                    String name,
                    String message,
                    STUser[] users,
		            EncLevel encLevel,
                    Vector meetingAttrs);

    /**
    *   Calls on cancelation of InviteDialog
    */    
    public void inviteDialogCanceled(Dialog dlg);
}
