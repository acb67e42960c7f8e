package com.ibm.telephony.conferencing.log;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.logging.FileHandler;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Writes a conference log the way the server does (ConferenceLogFormatter and ConferenceLogFilter
 * on a FileHandler), then extracts one place's lines with ConferenceLogParser.main.
 */
public class ConferenceLogParserTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void printsOnlyTheLinesOfOnePlace() throws Exception
	{
		File log = new File(tmp.getRoot(), "conference.log");
		// A single file, with no rotation.
		FileHandler handler = new FileHandler(log.getPath());
		handler.setFormatter(new ConferenceLogFormatter());
		handler.setFilter(new ConferenceLogFilter());
		Logger logger = Logger.getLogger("ConferenceLogParserTest");
		logger.setUseParentHandlers(false);
		logger.addHandler(handler);
		try
		{
			logger.logp(Level.INFO, "Test", "m", "first of place A", ConferenceLog.formatArg("placeA"));
			logger.logp(Level.INFO, "Test", "m", "only of place B", ConferenceLog.formatArg("placeB"));
			// No place parameter, so the filter drops this record, as checked below.
			logger.logp(Level.INFO, "Test", "m", "untagged line");
			logger.logp(Level.SEVERE, "Test", "m", "failure of place A",
					ConferenceLog.formatThrowable("placeA", new IllegalStateException("boom")));
		}
		finally
		{
			logger.removeHandler(handler);
			// Closed before reading, so every record is flushed to the file.
			handler.close();
		}
		String written = new String(Files.readAllBytes(log.toPath()), "UTF-8");
		assertFalse("the filter keeps untagged records out", written.contains("untagged line"));

		PrintStream stdout = System.out;
		ByteArrayOutputStream captured = new ByteArrayOutputStream();
		System.setOut(new PrintStream(captured, true, "UTF-8"));
		try
		{
			// Arguments: the place id, then the log path.
			ConferenceLogParser.main(new String[] { "placeA", log.getPath() });
		}
		finally
		{
			System.setOut(stdout);
		}
		String out = captured.toString("UTF-8");
		assertTrue(out, out.contains("first of place A"));
		assertTrue(out, out.contains("failure of place A"));
		assertTrue(out, out.contains("IllegalStateException: boom"));
		assertFalse(out, out.contains("place B"));
		// The log's own container tags are not echoed.
		assertFalse(out, out.contains("<conference"));
		// The -1 limit keeps trailing empty pieces, so separators = pieces - 1: two place A
		// records give 3 pieces and 2 separators.
		assertEquals("one separator per record of the place", 2, out.split("(?m)^---$", -1).length - 1);
	}
}
