/*
 * Forwards attribute events for the local user in a place to its ModeratorCheck. Changes to keys
 * 1, 2 and 19 set the matching permission, a change to key 3 sets the enabled flag, and removing
 * key 3 disables it.
 */
package com.pelrara.sametime.util;

import com.pelrara.sametime.places.PlaceMemberEvent;
import com.pelrara.sametime.places.UserInPlaceAdapter;

class PlaceListener extends UserInPlaceAdapter {
	private final ModeratorCheck permissionManager;

    public void attributeRemoved(PlaceMemberEvent placememberevent) {
        // Removing a permission key leaves that permission unchanged.
        if(3 == placememberevent.getAttributeKey())
            permissionManager.setEnabled(false);
    }

    public void attributeChanged(PlaceMemberEvent placememberevent) {
        int i = placememberevent.getAttributeKey();
        if(1 == i || 2 == i || 19 == i)
        {
            permissionManager.setPermission(i, placememberevent.getAttribute().getBoolean());
            return;
        }
        if(3 == i)
        {
            permissionManager.setEnabled(placememberevent.getAttribute().getBoolean());
            return;
        } else
        {
            return;
        }
    }

    PlaceListener(ModeratorCheck permissionmanager) {
        super();
        this.permissionManager = permissionmanager;
    }

}
