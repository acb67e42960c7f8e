/*
 * Exposes proxy lookup to callers through the PACService interface. The work is delegated to a
 * PACServiceProvider, which is built in init and released in destroy or finalize. Until init
 * succeeds, and after teardown, no provider exists and lookups yield null.
 */
package com.pelrara.sametime.applet;

import com.pelrara.sametime.logging.DebugLog;
import com.pelrara.sametime.util.pac.PACService;
import com.pelrara.sametime.util.pac.PACServiceProvider;

import java.applet.Applet;
import java.net.URL;
import java.util.Vector;

public class STApplet extends Applet implements PACService
{
	static private DebugLog Diagnostics		= null;

	//--------------------------------
	//
	// method declarations
	//
	//--------------------------------
	public STApplet()
	{
	} // end of method STApplet()


	public Object getPacFileMethodProvider()
	{
		return( PACServiceProvider.getPacFileMethodProvider() );

	} // end of method getPacFileMethodProvider()


	/**
	 * Returns null when init has not run, when the provider's construction failed, or when destroy
	 * has already cleared it; otherwise it returns the provider's answer unchanged.
	 */
	public Vector findProxyForURL( URL full_url )
	{
		Vector proxies = null;

		if ( null != Pacfile_Processor )
			{
				proxies = Pacfile_Processor.findProxyForURL( full_url );
			}

		return( proxies );

	} // end of method findProxyForURL()


	protected void finalize() throws Throwable
	{
		Diagnostics.debug( "STApplet.finalize()" );

		if ( null != Pacfile_Processor )
			{
				Pacfile_Processor.cleanup();
			}
		// Nulling after cleanup means a later destroy or finalize finds no provider and skips
		// cleanup.
		Pacfile_Processor = null;
		super.finalize();

	} // end of method finalize()


	public void destroy()
	{
		Diagnostics.debug( "STApplet.destroy()" );

		if ( null != Pacfile_Processor )
			{
				Pacfile_Processor.cleanup();
			}
		Pacfile_Processor = null;
		super.destroy();

	} // end of method destroy()


	public void init()
	{
		Diagnostics.debug( "STApplet.init()" );

		try
			{
				super.init();
				// If this throws, the exception is only printed and Pacfile_Processor stays null,
				// so findProxyForURL returns null.
				Pacfile_Processor = new PACServiceProvider( this );
			}
		catch( Exception exc )
			{
				exc.printStackTrace();
			}
	} // end of method init()


	//--------------------------------
	//
	// static variables
	//
	//--------------------------------
	static
	{
		// Runs at class load, so Diagnostics is set before any constructor or lifecycle method
		// logs.
		Diagnostics = DebugLog.getLog( "STApplet" );
	}



	//--------------------------------
	//
	// instance variables
	//
	//--------------------------------
	private	PACServiceProvider	Pacfile_Processor	= null;


} // end of class STApplet
