package com.pelrara.sametime.telephony;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

public class ConferenceIdPrefixerTest
{
	@Test
	public void mainPrefixesAndSplitsAnId() throws Exception
	{
		PrintStream stdout = System.out;
		ByteArrayOutputStream captured = new ByteArrayOutputStream();
		System.setOut(new PrintStream(captured, true, "UTF-8"));
		try
		{
			// The provider id contains '/' and ']', the characters that delimit the prefix.
			ConferenceIdPrefixer.main(new String[] { "a/b]c" });
		}
		finally
		{
			System.setOut(stdout);
		}
		String out = captured.toString("UTF-8");
		// [5] is the provider id's length: "a/b]c" has 5 characters, so the '/' after them ends
		// it, not the one inside.
		assertTrue(out, out.contains("Prefixed ConferenceId for unprefixed id \"MY_CONF_ID_0001\" is \"TCSPI_ID=[5]a/b]c/MY_CONF_ID_0001\""));
		assertTrue(out, out.contains("ServiceProviderId is \"a/b]c\""));
		assertTrue(out, out.contains("Unprefixed ID is \"MY_CONF_ID_0001\""));
		assertTrue(out, out.contains("Unprefixed ID for original (unprefixed) id is \"MY_CONF_ID_0001\""));
	}

	@Test
	public void prefixWithoutSeparatorOrIdGivesNoOriginalId()
	{
		ConferenceIdPrefixer prefixer = new ConferenceIdPrefixer();
		// After the 3 characters "foo" a '/' must follow; 'X' does not, so no id.
		assertNull(prefixer.getUnprefixedIdFromConferenceId("TCSPI_ID=[3]fooXABC"));
		// An empty id after the '/' gives null, while the provider id is still read.
		assertNull(prefixer.getUnprefixedIdFromConferenceId("TCSPI_ID=[3]foo/"));
		assertEquals("foo", prefixer.getServiceProviderIdFromConferenceId("TCSPI_ID=[3]foo/"));
	}

	@Test
	public void lengthThatIsNotANumberOrNegativeGivesNoIds()
	{
		ConferenceIdPrefixer prefixer = new ConferenceIdPrefixer();
		// A length that is not a number, or is negative, yields null rather than an exception.
		assertNull(prefixer.getServiceProviderIdFromConferenceId("TCSPI_ID=[x]foo/ABC"));
		assertNull(prefixer.getUnprefixedIdFromConferenceId("TCSPI_ID=[-20]foo/ABC"));
	}
}
