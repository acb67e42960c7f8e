/*
 * Callbacks that an AppShareEvent dispatches to by its type: availability, host locale, current
 * host and remote control permission.
 */
package com.pelrara.sametime.appshare.event;

public interface AppShareListener
{

    public abstract void appshareAvailable(AppShareEvent appshareevent);

    public abstract void hostLocaleChanged(AppShareEvent appshareevent);

    public abstract void currentHostChanged(AppShareEvent appshareevent);

    public abstract void controlPermissionChanged(AppShareEvent appshareevent);
}
