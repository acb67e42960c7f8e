/*
 * Keeps a status text naming the member on top of a stack of those whose attribute 15 carried code
 * 1 or 3. MemberSectionListener attaches a MemberAttributeListener to each entering user, which
 * updates two index-aligned stacks of members and names; the top name becomes the text sent to
 * StringEventListeners. A recurring 200 ms timer calls checkStatus so subclasses can publish their
 * own codes, and dispose undoes the listeners and the timer.
 */
package com.pelrara.sametime.appshare;

import com.pelrara.sametime.appshare.event.StringEvent;
import com.pelrara.sametime.appshare.event.StringEventListener;
import com.pelrara.sametime.core.types.STExtendedAttribute;
import com.pelrara.sametime.places.MyselfInPlace;
import com.pelrara.sametime.places.Section;
import com.pelrara.sametime.places.UserInPlace;
import com.pelrara.sametime.util.ScheduledTimer;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.EmptyStackException;
import java.util.Enumeration;
import java.util.Stack;
import java.util.StringTokenizer;
import java.util.Vector;

public class InputSession
	implements ActionListener
{
	/**
	 * The listeners must exist before setMyself registers sectionListener, and setMyself must run
	 * before buildAttribute reads getMyself. Subclass overrides of buildAttribute run here, before
	 * the subclass constructor body.
	 */
	public InputSession(MyselfInPlace mip)
	{
		myself = null;
		active = false;
		memberStack = new Stack();
		nameStack = new Stack();
		statusText = "";
		sectionListener = new MemberSectionListener(this);
		placeMemberListener = new MemberAttributeListener(this);
		listeners = new Vector();
		setMyself(mip);
		buildAttribute(abbreviateNames(getMyself().getDisplayName()));
		timer = new ScheduledTimer(200, this);
		timer.setRecurring(true);
		timer.start();
	}

	/**
	 * These static accessors give the listener classes the private state; both listener classes
	 * change the two stacks together while holding memberStack's lock.
	 */
	static MemberAttributeListener getPlaceMemberListener(InputSession session)
	{
		return session.placeMemberListener;
	}

	static void setStatus(InputSession session, String newStatus)
	{
		session.updateStatus(newStatus);
	}

	static String getTopName(InputSession session)
	{
		return session.peekName();
	}

	static Stack getNameStack(InputSession session)
	{
		return session.nameStack;
	}

	static Stack getMemberStack(InputSession session)
	{
		return session.memberStack;
	}

	protected void buildAttribute(String keyword)
	{
		// The default text is "4;" plus the abbreviated name, which dispose sends; code 4 takes the
		// user off the other members' stacks in MemberAttributeListener.
		statusAttribute = new STExtendedAttribute(15, (new StringBuffer("4;")).append(keyword).toString());
	}

	// hooks for subclasses
	public void markActivity()
	{
	}

	protected void checkStatus()
	{
	}

	protected boolean isActive()
	{
		return active;
	}

	/**
	 * Sends the "4;" attribute only if this session was active, so other members drop it from
	 * their stacks. It then detaches the member listener from every current user and the section
	 * listener, and stops the timer.
	 */
	public void dispose()
	{
		if(isActive())
		{
			active = false;
			getMyself().changeAttribute(statusAttribute);
		}
		Section section = myself.getSection();
		Enumeration users = section.getUsers();
		while(users.hasMoreElements())
		{
			((UserInPlace)users.nextElement()).removeUserInPlaceListener(placeMemberListener);
		}
		section.removeSectionListener(sectionListener);
		if(timer != null)
		{
			timer.stop();
			timer = null;
		}
	}

	/**
	 * Returns the top name, or "" when the stack is empty, locking the same monitor the listeners
	 * use.
	 */
	private String peekName()
	{
		String toReturn = "";
		synchronized(memberStack)
		{
			try
			{
				toReturn = (String)nameStack.peek();
			}
			catch(EmptyStackException emptystackexception) { }
		}
		return toReturn;
	}

	/**
	 * Keeps the first letter of each whitespace-separated word followed by ". ", so "Ann Lee"
	 * gives "A. L. "; a null, empty or all-blank name gives "?".
	 */
	private static String abbreviateNames(String name)
	{
		StringBuffer abbreviatedName = new StringBuffer("");
		if(name != null && !name.equals(""))
		{
			StringTokenizer names = new StringTokenizer(name);
			String temp = null;
			while(names.hasMoreTokens())
			{
				temp = names.nextToken();
				abbreviatedName.append((new StringBuffer(String.valueOf(temp.charAt(0)))).append(". ").toString());
			}
		}
		if(abbreviatedName.length() == 0)
		{
			abbreviatedName.append("?");
		}
		return abbreviatedName.toString();
	}

	/**
	 * Notifies only on a real change, so a refresh with the same top name sends no event.
	 */
	private void updateStatus(String newStatus)
	{
		if(!statusText.equals(newStatus))
		{
			statusText = newStatus;
			notifyListeners(new StringEvent(1, statusText, this));
		}
	}

	public void actionPerformed(ActionEvent ae)
	{
		checkStatus();
	}

	public MyselfInPlace getMyself()
	{
		return myself;
	}

	public void setMyself(MyselfInPlace mip)
	{
		myself = mip;
		myself.getSection().addSectionListener(sectionListener);
	}

	protected void notifyListeners(StringEvent se)
	{
		for(Enumeration e = ((Vector)listeners.clone()).elements(); e.hasMoreElements(); se.deliver((StringEventListener)e.nextElement()));
	}

	public synchronized void removeListener(StringEventListener listener)
	{
		listeners.removeElement(listener);
	}

	public synchronized void addListener(StringEventListener listener)
	{
		listeners.addElement(listener);
		(new StringEvent(1, statusText, this)).deliver(listener);
	}

	private MyselfInPlace myself;
	private static final String TYPE_CODE = "4;";
	private STExtendedAttribute statusAttribute;
	private ScheduledTimer timer;
	private static final int TIMER_INTERVAL = 200;
	protected static final int ATTRIBUTE_KEY = 15;
	protected boolean active;
	private Vector listeners;
	private MemberAttributeListener placeMemberListener;
	private MemberSectionListener sectionListener;
	private Stack memberStack;
	private Stack nameStack;
	private String statusText;
}
