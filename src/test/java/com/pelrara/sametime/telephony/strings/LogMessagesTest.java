package com.pelrara.sametime.telephony.strings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

import org.eclipse.osgi.util.NLS;
import org.junit.Test;

public class LogMessagesTest
{
	@Test
	public void everyLogMessageHasATextThatBinds() throws Exception
	{
		for (Field f : LogMessages.class.getFields())
		{
			if (Modifier.isStatic(f.getModifiers()) && f.getType() == String.class)
			{
				String text = (String) f.get(null);
				assertNotNull(f.getName(), text);
				assertFalse(f.getName() + ": " + text, text.startsWith("NLS missing message"));
			}
		}
		assertEquals("Conference c1 is for place p9",
				NLS.bind(LogMessages.info_placeid_for_conference, "c1", "p9"));
	}
}
