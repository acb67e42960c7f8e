/*
 * Implements every AppShareListener callback as an empty method, so a subclass overrides only the
 * events it cares about.
 */
package com.pelrara.sametime.appshare.event;

public class AppShareAdapter implements AppShareListener
{

    public AppShareAdapter()
    {
    }

    public void appshareAvailable(AppShareEvent appshareEvent)
    {
    }

    public void hostLocaleChanged(AppShareEvent appshareEvent)
    {
    }

    public void currentHostChanged(AppShareEvent appshareEvent)
    {
    }

    public void controlPermissionChanged(AppShareEvent appshareEvent)
    {
    }
}
