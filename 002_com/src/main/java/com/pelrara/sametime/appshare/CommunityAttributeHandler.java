/*
 * Maps the server attributes that AppShareManager.start watches onto its availability flags. Keys
 * 9006, 9007 and 9008 (its VIEWING_ATTR, HOSTING_ATTR and DRIVING_ATTR) set viewing, hosting and
 * remote-control availability. Each setter calls tryConnect, so the manager connects once all
 * three flags and its settings are known.
 */
package com.pelrara.sametime.appshare;

import com.pelrara.sametime.awareness.AttributeAdapter;
import com.pelrara.sametime.awareness.AttributeEvent;
import com.pelrara.sametime.core.types.STExtendedAttribute;

class CommunityAttributeHandler extends AttributeAdapter
{
	/**
	 * Attributes are applied in order, so one event can set several flags, and a key that appears
	 * twice keeps its last value. Keys other than the three are only traced.
	 */
	public void attrChanged(AttributeEvent ae)
	{
		STExtendedAttribute[] an = ae.getAttributeList();
		for(int idx = 0; idx < an.length; idx++)
		{
			switch(an[idx].getKey())
			{
				case 9006:
				{
					boolean newState = an[idx].getBoolean();
					owner.setViewerAvailable(newState);
					AppShareManager.getLogger().trace((new StringBuffer("CommunityAttributeHandler - APPSHARE_VIEWING_ENABLED[")).append(newState).append("]").toString());
					break;
				}

				case 9007:
				{
					boolean newState = an[idx].getBoolean();
					owner.setSharingAvailable(newState);
					AppShareManager.getLogger().trace((new StringBuffer("CommunityAttributeHandler - APPSHARE_HOSTING_ENABLED[")).append(newState).append("]").toString());
					break;
				}

				case 9008:
				{
					boolean newState = an[idx].getBoolean();
					owner.setRemoteControlAvailable(newState);
					AppShareManager.getLogger().trace((new StringBuffer("CommunityAttributeHandler - APPSHARE_DRIVING_ENABLED[")).append(newState).append("]").toString());
					break;
				}

				default:
					AppShareManager.getLogger().trace((new StringBuffer("CommunityAttributeHandler unhandled attribute #")).append(an[idx].getKey()).toString());
					break;
			}
		}
	}

	CommunityAttributeHandler(AppShareManager comp)
	{
		owner = comp;
	}

	private final AppShareManager owner;
}
