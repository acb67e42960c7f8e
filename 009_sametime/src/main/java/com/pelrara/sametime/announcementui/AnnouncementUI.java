package com.pelrara.sametime.announcementui;

import com.pelrara.sametime.core.comparch.STCompApi;
import com.pelrara.sametime.core.types.STObject;

/**
 * Component API of the announcement UI, registered as
 * "com.pelrara.sametime.announcementui.AnnouncementUIComp".
 */
public interface AnnouncementUI extends STCompApi {

    /** Opens the dialog to send an announcement to the recipients (users or groups). */
    public void sendAnnouncement(STObject[] recipients);
}
