package com.pelrara.sametime.places;

import com.pelrara.sametime.core.comparch.STSession;
import com.pelrara.sametime.core.types.STExtendedAttribute;
import com.pelrara.sametime.core.types.STId;
import com.pelrara.sametime.core.types.STLoginId;
import com.pelrara.sametime.core.types.STServer;
import com.pelrara.sametime.core.types.STUserInstance;

import java.util.Enumeration;
import java.util.Vector;

public class UserInPlace extends STUserInstance implements PlaceMember 
{
	public static final int USER_VERSION_WATSON = 4;

	public static final int USER_VERSION_15 = 2;

	public static final int USER_VERSION_EXTERNAL = 1;

	public static final int USER_VERSION_UNKNOWN = 0;

	protected int userVersion;	
	protected Section section;	
	/**
	 * All member requests and the attribute cache go through this object, so attributes here and
	 * there are always the same set.
	 */
	protected PlaceMemberImpl memberImpl; // Encapsulate the PlaceMember functionality.
	/**
	 * Copy-on-write, as in PlaceMemberImpl: writers swap in a new Vector, readers iterate the old
	 * one.
	 */
	protected Vector listeners = new Vector();	

	public Section getSection()
	{
		return section;
	}

	
	public void sendText(String text)
	// Send the specified text to the place to which this member belongs.
	// @param text The message to send to the place, in <code>String</code> form.
	//
	{
		memberImpl.sendText(text);
	}


	protected void notifyChangeAttributeFailed(PlaceMemberEvent evt)
	{
		evt.setMember(this);	
		Enumeration e = listeners.elements();
		while (e.hasMoreElements())
		{
			UserInPlaceListener listener = (UserInPlaceListener)e.nextElement();
			listener.changeAttributeFailed(evt);
		}
		return;
	}

	protected void notifySendFailed(PlaceMemberEvent evt)
	{
		evt.setMember(this);
		Enumeration e = listeners.elements();
		while (e.hasMoreElements())
		{
			UserInPlaceListener listener = (UserInPlaceListener)e.nextElement();
			listener.sendFailed(evt);
		}
		return;
	}





	public void queryAttrContent(int attrKey)
	// Request the content of the attribute with the specified key. The request is
	// dispatched asynchronously.
	// <br>If the request fails, the UserInPlaceListener.queryAttrContentFailed 
	// method is called.
	//
	// @param attrKey The attribute key of the attribute for which content is requested.
	//
	{
		memberImpl.queryAttrContent(attrKey);
	}


	// Register listener.
	private void registerListener() 
	{
		// Registers an internal listener with the shared implementation, which subscribes this
		// member on its first listener; it gets replays through processPlacesEvent.
		memberImpl.addListener(new InitialStateListener(this));
	}



	public int getUserVersion()
		// Returns the user version of this member. Possible values are:
		// <ul>
		// <li>USER_VERSION_UNKNOWN</li> 
		// <li>USER_VERSION_EXTERNAL</li> 
		// <li>USER_VERSION_15</li>
		// <li>USER_VERSION_WATSON</li></ul>
	{
		return userVersion;
	}


	public void addUserInPlaceListener(UserInPlaceListener listener)
	{
		// Listener added before replay so no live change is lost between the two; it may see an
		// attribute both replayed and live.
		synchronized (this)
		{
			Vector newVec = (Vector)(listeners.clone());
			newVec.addElement(listener);
			listeners = newVec;
		}
		// Replay the current attributes.
		replayAttributes(listener);

		return;
	}

	protected void notifyQueryAttrContentFailed(PlaceMemberEvent evt)
	{
		evt.setMember(this);	
		Enumeration e = listeners.elements();	
		while (e.hasMoreElements())
		{
			UserInPlaceListener listener = (UserInPlaceListener)e.nextElement();			
			listener.queryAttrContentFailed(evt);
		}
	}

	protected void notifyAttributeRemoved(PlaceMemberEvent evt)
	{
		evt.setMember(this);	
		Enumeration e = listeners.elements();
		while (e.hasMoreElements())
		{
			UserInPlaceListener listener = (UserInPlaceListener)e.nextElement();
			listener.attributeRemoved(evt);
		}
	}

	protected void notifyAttributeChanged(PlaceMemberEvent evt)
	{
		evt.setMember(this);
		Enumeration e = listeners.elements();
		while (e.hasMoreElements())
		{
			UserInPlaceListener listener = (UserInPlaceListener)e.nextElement();
			listener.attributeChanged(evt);
		}	
		return;	
	}


	public void processPlacesEvent(PlacesEvent evt)
	{
		if (evt instanceof PlaceMemberEvent)
		{
			PlaceMemberEvent pEvt = (PlaceMemberEvent)evt;

			// This id is replay-to-one-listener; routed here rather than to memberImpl because the
			// listener is a UserInPlaceListener.
			if (pEvt.getId() == -2147483638)
			{
				// Only replay for the specified listener.
				replayAttributes((UserInPlaceListener)pEvt.getListener());
			}
			else
			{
				// Pass the call to the member implementation.
				memberImpl.dispatchEvent(pEvt);
			}
		}
	}


	public void sendData(int dataType, byte[] data)
	{
		memberImpl.sendData(dataType, data);
	}

	public Enumeration getAttributes()
	{
		return memberImpl.getAttributes();
	}

	public synchronized void removeUserInPlaceListener(UserInPlaceListener listener)
	{
		// Remove a listener from the list of those monitoring events from this member.
		Vector newVec = (Vector)(listeners.clone());
		newVec.removeElement(listener);
		listeners = newVec;
	}

	//------------------------------------------------------------------------

	protected UserInPlace(STSession s, Integer cookie, Section section, STId userId, String address, 
		STLoginId loginId, short entityType, int userVersion)
	{
		// Server details are placeholders built from empty strings, and the description is empty.
		super(loginId, entityType, userId, address, "", null, new STServer(new STId("", ""), "", ""));
		this.section = section;
		this.userVersion = userVersion;
		// The cookie becomes the member id, and the place id comes from the section, so section
		// and its place must be non-null.
		memberImpl = new PlaceMemberImpl(s, section.getPlace().getPlaceId(), cookie);
		// Must run after memberImpl is set, since registration subscribes through it.
		registerListener();
	}

	public void removeAttribute(int attrKey)
	{
		memberImpl.removeAttribute(attrKey);
	}

	protected void notifyRemoveAttributeFailed(PlaceMemberEvent evt)
	{
		evt.setMember(this);
		Enumeration e = listeners.elements();
		while (e.hasMoreElements())
		{
			UserInPlaceListener listener = (UserInPlaceListener)e.nextElement();
			listener.removeAttributeFailed(evt);
		}
	}

	public void changeAttribute(STExtendedAttribute attr)
	{
		memberImpl.changeAttribute(attr);
	}

	protected void replayAttributes(UserInPlaceListener listener)
	{
		// getAttributes returns a copy, so events arriving during the replay do not disturb it.
		Enumeration e = getAttributes();
		while (e.hasMoreElements())
		{
			STExtendedAttribute ea = (STExtendedAttribute)e.nextElement();
			listener.attributeChanged(new PlaceMemberEvent(this, PlaceMemberEvent.ATTR_CHANGED, ea));
		}	
		return;
	}

	public Place getPlace()
	{
		return section.getPlace();
	}

	public Integer getMemberId()
	{
		return memberImpl.getMemberId();
	}
}
