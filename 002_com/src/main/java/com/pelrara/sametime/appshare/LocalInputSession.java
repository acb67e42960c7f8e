/*
 * Publishes the local user's input state as attribute 15: "0;" plus the abbreviated name while
 * inactive and "1;" while active. markActivity records the time of the last input, which the 200
 * ms timer checks.
 */
package com.pelrara.sametime.appshare;

import com.pelrara.sametime.core.types.STExtendedAttribute;
import com.pelrara.sametime.places.MyselfInPlace;

public final class LocalInputSession extends InputSession
{
	protected void buildAttribute(String keyword)
	{
		super.buildAttribute(keyword);
		inactiveAttribute = new STExtendedAttribute(15, (new StringBuffer("0;")).append(keyword).toString());
		activeAttribute = new STExtendedAttribute(15, (new StringBuffer("1;")).append(keyword).toString());
		getMyself().changeAttribute(inactiveAttribute);
	}

	public void markActivity()
	{
		lastActivityTime = System.currentTimeMillis();
	}

	/**
	 * Two thresholds stop the state from flapping. If markActivity runs at t, the tick at t+200
	 * sends "1;"; with no further input, the first tick past t+2000 sends "0;".
	 */
	protected void checkStatus()
	{
		long timeActive = System.currentTimeMillis() - lastActivityTime;
		if(isActive())
		{
			if(timeActive > 2000L)
			{
				active = false;
				getMyself().changeAttribute(inactiveAttribute);
			}
		} else
		if(timeActive < 1000L)
		{
			active = true;
			getMyself().changeAttribute(activeAttribute);
		}
	}

	public LocalInputSession(MyselfInPlace mip)
	{
		super(mip);
		lastActivityTime = 0L;
	}

	private long lastActivityTime;
	private STExtendedAttribute inactiveAttribute;
	private static final String INACTIVE_CODE = "0;";
	private STExtendedAttribute activeAttribute;
	private static final String ACTIVE_CODE = "1;";
	private static final int ACTIVE_THRESHOLD_MS = 1000;
	private static final int IDLE_THRESHOLD_MS = 2000;
}
