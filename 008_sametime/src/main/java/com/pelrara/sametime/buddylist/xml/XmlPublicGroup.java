package com.pelrara.sametime.buddylist.xml;

/**
 * A group kept in the community's directory; its id is the directory group's id.
 */
public interface XmlPublicGroup extends XmlGroup
{
}
