/*
 * Publishes attribute 15 as "2;" plus the abbreviated name on construction and switches it to "3;"
 * once more than 2000 ms pass without markActivity. MemberAttributeListener treats code 2 as
 * removal and code 3 as a push.
 */
package com.pelrara.sametime.appshare;

import com.pelrara.sametime.core.types.STExtendedAttribute;
import com.pelrara.sametime.places.MyselfInPlace;

public final class IdleStatusAnnouncer extends InputSession
{
	protected void buildAttribute(String keyword)
	{
		super.buildAttribute(keyword);
		idleAttribute = new STExtendedAttribute(15, (new StringBuffer("2;")).append(keyword).toString());
		activeAttribute = new STExtendedAttribute(15, (new StringBuffer("3;")).append(keyword).toString());
		getMyself().changeAttribute(idleAttribute);
	}

	public void markActivity()
	{
		lastActivityTime = System.currentTimeMillis();
	}

	/**
	 * Switches once, since only dispose clears active. lastActivityTime starts at 0, so unless
	 * markActivity runs first, the first 200 ms tick sees a gap far above 2000 and switches.
	 */
	protected void checkStatus()
	{
		long timeActive = System.currentTimeMillis() - lastActivityTime;
		if(!isActive() && timeActive > 2000L)
		{
			active = true;
			getMyself().changeAttribute(activeAttribute);
		}
	}

	public IdleStatusAnnouncer(MyselfInPlace mip)
	{
		super(mip);
		lastActivityTime = 0L;
	}

	private long lastActivityTime;
	private STExtendedAttribute idleAttribute;
	private static final String IDLE_CODE = "2;";
	private STExtendedAttribute activeAttribute;
	private static final String ACTIVE_CODE = "3;";
	private static final int IDLE_THRESHOLD_MS = 2000;
}
