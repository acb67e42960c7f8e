package com.pelrara.sametime.gdk;

/**
 * Layout hints a button takes; SelectableComponent passes each one on to its renderer.
 */
public interface ButtonLayoutOptions
{
	/**
	* Set the fixed size hint for this button.
	*/
	public abstract void setSizeFixed(boolean fixed);


	/**
	* Set the alignment hint for this button.
	*/
	public abstract void setAlignment(int alignment);


	/**
	* Set the compaction hint for this button.
	*/
	public abstract void setCompact(boolean compact);
}
