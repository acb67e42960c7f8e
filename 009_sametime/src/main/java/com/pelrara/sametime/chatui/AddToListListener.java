package com.pelrara.sametime.chatui;

import com.pelrara.sametime.core.types.STUser;

import java.util.EventListener;

/**
 * Told when the user asks to add people to the contact list or to edit a nickname.
 */
public interface AddToListListener extends EventListener {

    /**
     * Gets all the chosen users in one call, as an array.
     */
    public void addToList(STUser[] users);

    public void editNickname(STUser user);
}
