package com.ibm.telephony.conferencing.log;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.util.logging.FileHandler;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.junit.Test;

/**
 * Logs call summaries the way the server does (CallSummaryFormatter and CallSummaryFilter on a
 * rotating FileHandler) into the directory CallSummaryParser.main reads, then parses them back.
 */
public class CallSummaryParserTest
{
	@Test
	public void parsesTheSummariesOfALogStillBeingWritten() throws Exception
	{
		// The fixed directory CallSummaryParser.main reads when it is given no arguments.
		File dir = new File("/tmp/callsummary");
		dir.mkdirs();
		String pattern = new File(dir, "callsummary.log").getPath();
		// Up to 2,000,000 bytes per file, 3 files. With a count above 1 and no %g, FileHandler
		// appends ".%g", hence the startsWith in the cleanup.
		FileHandler handler = new FileHandler(pattern, 2000000, 3);
		handler.setFormatter(new CallSummaryFormatter());
		handler.setFilter(new CallSummaryFilter());
		Logger logger = Logger.getLogger("CallSummaryParserTest");
		// Keeps the records off the console handlers.
		logger.setUseParentHandlers(false);
		logger.addHandler(handler);
		PrintStream stdout = System.out;
		ByteArrayOutputStream captured = new ByteArrayOutputStream();
		try
		{
			CallSummary summary = new CallSummary("Weekly <sync>", "Ann Moderator", 1000L, 61000L, "provider-1", 7);
			summary.setField(CallSummary.FIELD_NAME_PLACE_ID, "place-42");
			summary.setField(CallSummary.FIELD_NAME_IS_VIDEO, Boolean.TRUE);
			logger.log(Level.INFO, "summary", summary);
			// FINE is below the INFO level inherited from the root logger by default, so "Hidden"
			// must not appear.
			logger.log(Level.FINE, "too fine", new CallSummary("Hidden", "x", 1L, 2L, null, 1));
			handler.flush();

			// the handler is still open: the file lacks the closing container tag
			System.setOut(new PrintStream(captured, true, "UTF-8"));
			CallSummaryParser.main(new String[0]);
		}
		finally
		{
			// Restored first, so the cleanup cannot write into the capture.
			System.setOut(stdout);
			logger.removeHandler(handler);
			handler.close();
			for (File f : dir.listFiles())
			{
				if (f.getName().startsWith("callsummary.log")) f.delete();
			}
		}
		String out = captured.toString("UTF-8");
		assertTrue(out, out.contains("A CallSummary follows:"));
		assertTrue(out, out.contains("placeId=\"place-42\""));
		assertTrue(out, out.contains("maxUsers=\"7\""));
		assertTrue(out, out.contains("isVideo=\"true\""));
		assertTrue(out, out.contains("title: Weekly <sync>"));
		assertTrue(out, out.contains("modName: Ann Moderator"));
		assertFalse(out, out.contains("Hidden"));
	}
}
