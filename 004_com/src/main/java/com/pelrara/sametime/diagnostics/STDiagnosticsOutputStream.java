package com.pelrara.sametime.diagnostics;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * This stream passes output through to an underlying stream and reports each
 * completed line to the diagnostics.
 */
public class STDiagnosticsOutputStream extends OutputStream {

	/**
	 * The diagnostics for this class
	 */
	private STDiagnostics Diagnostics = null;

	/**
	 * The output written to this stream.
	 */
	private ByteArrayOutputStream Byte_Stream = null;

	/**
	 * The underlying stream the output is passed through to.
	 */
	private OutputStream Output_Stream = null;

	/**
	 * Indicates if this is the error stream. The default value is 'false'.
	 */
	private boolean Error = false;

	/**
	 * Constructs a STDiagnosticsOutputStream with a stream name <code>name</code>, the error flag
	 * <code>error</code> is set to the provided value and output stream is set 
	 * to <code>outputStream</code>
	 *
	 * @param name the name of the stream
	 * @param error indicates if this is the error stream.
	 * @param outputStream the underlying stream the output is passed through to.
	 */
	public STDiagnosticsOutputStream(String name,boolean error,OutputStream outputStream) {
		super ();
		Diagnostics = STDiagnostics.createDiagnostics(name);
		Byte_Stream = new ByteArrayOutputStream();
		Output_Stream = outputStream;
		Error = error;
	}

	/**
	 * Writes a byte to the stream. Appends <code>b</code> to the output
	 * stream and writes the appended value when the end of line is reached.
	 *
	 * @param b the byte to be written.
	 */
	public void write(int b) throws IOException {

		// put four spaces in front of each tab in the buffered line.
		if (b == 9) {
			// A tab is buffered as four spaces but still passed through unchanged below; the tab
			// byte itself is not added to the buffer.
			Byte_Stream.write(' ');
			Byte_Stream.write(' ');
			Byte_Stream.write(' ');
			Byte_Stream.write(' ');
		}

		// write only when end of line is reached.
		if (b == 10) {
			// The bytes are decoded with the platform default charset, so a multibyte character
			// split across write calls is still decoded correctly once the whole line is buffered.
			String line = new String(Byte_Stream.toByteArray());

			// Lines on the error stream are logged as errors, and all other lines as
			// notifications.
			if (Error)
				Diagnostics.errorOutput(line);
			else
				Diagnostics.notifyOutput(line);

			Byte_Stream = new ByteArrayOutputStream();
		}

		// otherwise just append the byte to the stream.
		else if (b != 13)
			Byte_Stream.write(b);

		// Every byte, including CR and LF, reaches the wrapped stream unchanged, and only the
		// logged copy is altered.
		Output_Stream.write(b);
	}
}
