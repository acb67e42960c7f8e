package com.ibm.telephony.conferencing.util;

/**
 * Base of the commands posted to a CommandDispatcher: a name for the log and a unique id;
 * subclasses give the work in run().
 */
public abstract class AbstractCommand implements Command, Runnable
{
	private static long nextId = 0;

	private String name = null;
	private String id = null;

	public AbstractCommand(String name)
	{
		this.name = name;
		// Locking on the class keeps ids unique across threads: the first command gets "1", the
		// next "2".
		synchronized (AbstractCommand.class)
		{
			this.id = Long.toString(++nextId);
		}
	}

	public String getName()
	{
		return name;
	}

	public String getId()
	{
		return id;
	}

	/**
	 * Runs the command on the calling thread.
	 */
	public void process()
	{
		run();
	}

	public String toString()
	{
		return name + "[" + id + "]";
	}
}
