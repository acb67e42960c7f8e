package com.ibm.telephony.conferencing.log;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.OutputStreamWriter;

/**
 * Utility class to filter lines from a conference log that pertain to a particular
 * conference.  It reads the log from an input character stream, that must 
 * contain the complete log of a conference, and writes ths lines pertaining to 
 * a single conference, greped on the place id, to an output character stream.
 */
public class ConferenceLogParser {

	/**
	 * Filter the log for a single conference Place.  The complete log for one 
	 * for one conference must be provided in the input character stream.
	 * Both streams are closed when done.
	 * 
	 * @param in the log to read
	 * @param out where the lines of the conference are written
	 * @param place_id the place id of the conference to extract
	 * @return true if the whole input was processed without error
	 */
	public boolean parseLog(BufferedReader in, BufferedWriter out, String place_id) {
		// Stays false unless the loop reaches end of input without any exception, so a partial
		// read or write reports failure.
		boolean result = false;
		String line;
		// True only between a matching conference open tag and the next closing tag; lines outside
		// any matching block are dropped.
		boolean printing = false;
		try {
			line = in.readLine();
			while (line != null) {
				if (printing) {
					// The closing tag itself is never copied; a "---" separator marks the end of
					// each extracted block, so a place id logged in several blocks yields several
					// sections.
					if (line.startsWith("</conference>")) {
						printing = false;
						out.write("---");
						out.newLine();
					} else {
						out.write(line);
						out.newLine();
					}
				} else if (line.startsWith("<conference id=")) {
					// The id runs from the first '=' to the first '>', so for "<conference id=42>"
					// it is "42"; quotes or extra attributes stay in the id and will not match a
					// bare place id.
					int first_equals = line.indexOf('=');
					int close_angle = line.indexOf('>');
					// A line with no '>' (index -1) or with '>' before the '=' is skipped rather
					// than letting substring throw.
					if (close_angle > 0 && close_angle > first_equals ) {
						String id = line.substring(first_equals+1, close_angle);
						if (id.equals(place_id)) {
							printing = true;
						}
					}
				}
				line = in.readLine();
			}
			result = true;
		} catch (Throwable t) {
			System.err.println(t.getMessage());
		} finally {
			try {
			in.close();
			} catch (Throwable t) {
				System.err.println(t.getMessage());
			}
			try {
				// Closing the writer flushes the buffered output; when the writer wraps
				// System.out, standard output is closed too.
				out.close();
			} catch (Throwable t) {
				System.err.println(t.getMessage());
			}
		}
		return result;
	}
	
	/**
	 * Main method that takes two arguments, conference place-id, and log file name.
	 * Lines pertanining to that conference place-id are printed to stdout.
	 * @param args Two arguments required: place-id and log file name
	 */
	public static void main(String[] args) {
		int exitCode = 0;
		// Exit codes are 97 for bad arguments, 98 for an unreadable file and 99 for a failure
		// opening the streams; a false result from parseLog still exits with 0.
		if (args.length != 2) {
			System.err.println("Error: arguments are placeId inputFile. Output to stdout");
			exitCode = 97;
		} else {
			File inputFile = new File(args[1]);
			if (!inputFile.exists() || !inputFile.canRead()) {
				System.err.println("Error: File '" + args[1] + "' does not exist or is not readable");
				exitCode = 98;
			} else {
				try {
					BufferedReader in = new BufferedReader(new FileReader(args[1]));
					BufferedWriter out = new BufferedWriter(new OutputStreamWriter(System.out));
					new ConferenceLogParser().parseLog(in, out, args[0]);
				} catch (Throwable t) {
					System.err.println("Error: "+t.getMessage());
					exitCode = 99;
				}
			}
		}
		// System.exit is called only on error, so a normal run ends by returning from main.
		if (exitCode != 0) {
			System.exit(exitCode);
		}
	}

}
