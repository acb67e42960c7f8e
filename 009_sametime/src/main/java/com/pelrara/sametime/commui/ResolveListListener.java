package com.pelrara.sametime.commui;

import com.pelrara.sametime.core.types.STObject;

/**
 * Told which object the user picked from a list of resolve candidates.
 */
interface ResolveListListener {

    /**
     * name is the name being resolved; selected is the candidate the user picked.
     */
    public void stObjectSelected(String name, STObject selected);
}
