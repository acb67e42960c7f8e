package com.pelrara.sametime.configuration;

import com.pelrara.sametime.core.comparch.STEvent;

/**
 * The configuration service came up (id -2147483647) or went down (id -2147483646).
 */
public class ConfigServiceEvent extends STEvent
{
	/**
	 * id tells whether the service came up or went down.
	 */
	public ConfigServiceEvent(Object source, int id)
	{
		super(source, id);
	}
}
