package com.pelrara.sametime.communityevents;

import java.util.EventListener;

/**
 * Listens for changes of users' selective status lists.
 */
public interface SelectiveStatusListListener extends EventListener
{
    /**
     * Overloaded: the event class chooses between the all-lists update and the single-list update.
     */
    void selectiveStatusListUpdated(MultipleSelectiveStatusListEvent event);

    void selectiveStatusListUpdated(SingleSelectiveStatusListEvent event);

    void selectiveStatusListCreated(SingleSelectiveStatusListEvent event);

    void selectiveStatusListRemoved(SingleSelectiveStatusListEvent event);
}
