/*
 * Turns bytes written to a standard stream into diagnostics messages one line at a time, while
 * echoing every byte to the original stream. Error streams report through errorOutput, others
 * through notifyOutput.
 */
package com.ibm.commerce.collaboration.livehelp.st.diagnostics;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class STDiagnosticsOutputStream extends OutputStream {

	private STDiagnostics		Diagnostics = null;
	private ByteArrayOutputStream	Byte_Stream = null;
	private OutputStream		Output_Stream = null;
	/**
	 * Chooses errorOutput over notifyOutput; notifyOutput also needs the global notify flag, which
	 * is off by default, so by default System.out lines are only echoed.
	 */
	private boolean			Error = false;

	public STDiagnosticsOutputStream(String stream_name, boolean error, OutputStream output_stream)
	{
		Diagnostics = STDiagnostics.createDiagnostics(stream_name);
		Byte_Stream = new ByteArrayOutputStream();
		Output_Stream = output_stream;
		Error = error;
	}

	public void write(int output_byte) throws IOException
	{
		String	output_string = null;

		if (output_byte == '\t') {
			Byte_Stream.write(' ');
			Byte_Stream.write(' ');
			Byte_Stream.write(' ');
			Byte_Stream.write(' ');
		}

		// A newline hands the buffered line to the diagnostics; carriage returns are not buffered.
		if (output_byte == '\n') {
			// The whole line is decoded at once in the platform charset, without the newline. For
			// "ab\r\n", "ab" is delivered and all four bytes are echoed.
			output_string = new String(Byte_Stream.toByteArray());

			if (Error) {
				Diagnostics.errorOutput(output_string);
			}
			else {
				Diagnostics.notifyOutput(output_string);
			}

			Byte_Stream = new ByteArrayOutputStream();
		}
		else if (output_byte != '\r') {
			Byte_Stream.write(output_byte);
		}

		// Bytes of an unfinished line stay buffered until a newline arrives.
		Output_Stream.write(output_byte);
	}
 }
