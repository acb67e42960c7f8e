/*
 * Declares the names component's API: caching users by id, reading and changing the name
 * delimiter, fetching a cached user or nickname, and adding or removing listeners, with COMP_NAME
 * and COMP_VERSION published as constants.
 */
package com.pelrara.sametime.names;

import com.pelrara.sametime.core.comparch.STCompApi;
import com.pelrara.sametime.core.types.STUser;

public interface NamesService extends STCompApi
{

    public static final String COMP_NAME = "Names";
    public static final String COMP_VERSION = "1.1.1";

    public abstract void setUserName(STUser stuser);

    public abstract void addNamesServiceListener(NamesServiceListener namesservicelistener);

    public abstract String getNameDelimiter();

    public abstract void setNameDelimiter(String s);

    public abstract void removeNamesServiceListener(NamesServiceListener namesservicelistener);

    public abstract STUser getUser(STUser stuser);

    public abstract String getNickname(STUser stuser);
}
