/*
 * Delivers administrator messages received from the community to CommUIComp.onAdminMessage,
 * passing the event through unchanged so CommUIComp decides how to present it.
 */
package com.pelrara.sametime.commui;

import com.pelrara.sametime.community.AdminMsgEvent;
import com.pelrara.sametime.community.AdminMsgListener;

class CommUICompAdminMsgListener
    implements AdminMsgListener
{
    final CommUIComp commUIComp;

    public void adminMsgReceived(AdminMsgEvent adminmsgevent)
    {
        commUIComp.onAdminMessage(adminmsgevent);
    }

    CommUICompAdminMsgListener(CommUIComp commuicomp)
    {
        commUIComp = commuicomp;
    }
}
