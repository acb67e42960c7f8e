package com.pelrara.sametime.telephonymanager;

import com.pelrara.sametime.core.comparch.STEvent;
import com.pelrara.sametime.core.types.STId;

/**
 * The telephony attribute of a watched user changed (720, with its value) or was removed (721).
 */
public class SelectedAttributeEvent extends STEvent
{
	private STId _userId;
	private byte[] _value;

	/**
	 * The value array is stored by reference. A removal (721) still takes a value argument.
	 */
	public SelectedAttributeEvent(Object source, int id, STId userId, byte[] value)
	{
		super(source, id);
		_userId = userId;
		_value = value;
	}
}
