package com.pelrara.sametime.diagnostics;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * A convenience class to handle tracing of actual
 * <code>System.out</code> and <code>error</code> statements through the
 * <code>Diagnostic</code> mechanism.
 */
public class DiagnosticOutputStream extends OutputStream
{
	private ByteArrayOutputStream buffer = null;

	private OutputStream delegate = null;

	private boolean isError = false;

	private Diagnostic diagnostic = null;

	public void write( int op ) throws IOException
	{
		// tabs are expanded to four spaces in the buffered line
		if( op == '\t' )
		{
			// The tab is both expanded here and then, as it is not a newline, also written to the
			// buffer below.
			buffer.write( ' ' );
			buffer.write( ' ' );
			buffer.write( ' ' );
			buffer.write( ' ' );
		}

		if( op == '\n' )
		{
			// Uses the platform default charset; a multi-byte character split across write calls
			// is kept together because bytes are buffered until the newline.
			String output = new String( buffer.toByteArray() );

			if( true == isError ) diagnostic.info( output );
			else diagnostic.detail( output );

			// A fresh buffer per line. Text after the last newline is never logged.
			buffer = new ByteArrayOutputStream();
		}
		else
		{
			// Carriage returns are left out of the logged line but still passed to the delegate.
			if( op != '\r' ) buffer.write( op );
		}

		// every byte is also passed to the original stream
		delegate.write( op );
	}

	/** Creates a stream that logs each line to the diagnostic with the given name and passes all bytes to <code>stream</code>. */
	public DiagnosticOutputStream( String diagName, boolean error, OutputStream stream )
	{
		super();

		// Has no effect, as it assigns the field to itself; the real value is set at the end of
		// the constructor.
		this.isError = isError;
		// Looks up or creates the named diagnostic, which may be disabled if filtering is on.
		diagnostic = Diagnostic.getDiagnostic( diagName );

		buffer = new ByteArrayOutputStream();
		delegate = stream;

		this.isError = error;
	}
}
