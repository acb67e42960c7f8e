package com.pelrara.sametime.appshare.event;

/**
 * Convenience class for developers who need to create a listener by subclassing
 * an adapter (this helps code legibility).
 *	<p>
 *	The methods in this class are empty; this class is provided as a convenience 
 *	for easily creating listeners by extending this class and overriding only the 
 *	methods of interest.
 * <p>
 * Similarly, the APIs that accept AppShareListener parameters can be used with 
 *	AppShareAdapters using the Inner Class technique. For example:
 *	<blockquote><pre>
 *
 *	STData stData = (STData) mt.getData(STData.class.getName());
 *
 *	stData.addAppShareListener( 
 *			new AppShareListener()
 *			{
 *			public void appshareAvailable(AppShareEvent evt)
 *				{
 *				System.out.println("appshareAvailable called");
 *				}
 *			public void  hostLocaleChanged(AppShareEvent evt)
 *				{
 *				System.out.println("hostLocaleChanged called");
 *				}
 *			public void currentHostChanged(AppShareEvent evt)
 *				{
 *				System.out.println("currentHostChanged called");
 *				}
 *			public void controlPermissionChanged(AppShareEvent evt)
 *				{
 *				System.out.println("controlPermissionChanged called");
 *				}
 *			};
 *		);
 *	</pre></blockquote>
 */
public class AppShareAdapter implements AppShareListener {
	/**
	 * Processes AppShareAvailable events occurring on this Appshare service.
	 */
	public void appshareAvailable(AppShareEvent evt) {}
	/**
	 * Processes HostLocaleChanged events occurring on this Appshare service.
	 */
	public void hostLocaleChanged(AppShareEvent evt) {}
	/**
	 * Processes CurrentHostChanged events occurring on this Appshare service.
	 */
	public void currentHostChanged(AppShareEvent evt) {}
	/**
	 * Processes ControlPermissionChanged events occurring on this Appshare
	 * service.
	 */
	public void controlPermissionChanged(AppShareEvent evt) {}
}
