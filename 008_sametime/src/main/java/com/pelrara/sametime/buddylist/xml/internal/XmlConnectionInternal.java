package com.pelrara.sametime.buddylist.xml.internal;

import com.pelrara.sametime.buddylist.xml.XmlConnection;

/**
 * The connection settings a new community starts with.
 */
public class XmlConnectionInternal extends XmlConnection
{
}
