package com.ibm.telephony.conferencing.util;

import java.util.ArrayList;
import java.util.List;

/**
 * Default command dispatcher manager that allocates threads from a pool
 * of DefaultCommandDispatcher's in round robin fashion 
 */
public class DefaultCommandDispatcherManager implements CommandDispatcherManager 
{
	private String name = null;
	private int dispatcherCount = 1;
	/**
	 * Starts at -1 so the first increment picks index 0.
	 */
	private int nextDispatcherIndex = -1;
	private List dispatcherList = null;

	/**
	 * Constructor
	 * @param dispatcherCount Number of dispatchers to start with
	 */
	public DefaultCommandDispatcherManager(int dispatcherCount, String name)
	{
		this.dispatcherCount = dispatcherCount;
		this.name = name;
	}

	/**
	 * Start up manager and allocate a list of dispatchers.
	 */
	public synchronized void start()
	{
		CommandDispatcher dispatcher = null;

		// Each dispatcher gets the manager name plus its index, for example "conf 0" and "conf 1"
		// for a count of 2.
		for (int index = 0; index < dispatcherCount; index++)
		{
			dispatcher = createCommandDispatcher(name + " " + index);
			dispatcher.start();
			getDispatcherList().add(dispatcher);
		}
	}
	
	/**
	 * Stop dispatcher manager and all dispatchers
	 */
	public synchronized void stop()
	{
		for (CommandDispatcher dispatcher : (List<CommandDispatcher>)getDispatcherList())
		{
			dispatcher.stop();
		}
		// After stop the list is empty, so getCommandDispatcher fails until start is called again.
		getDispatcherList().clear();
	}

	/**
	 * Create command dispatcher each time one is needed.
	 * @param name String name of dispatcher
	 * @return CommandDispatcher
	 */
	protected CommandDispatcher createCommandDispatcher(String name)
	{
		return new DefaultCommandDispatcher(name);
	}

	/**
	 * @see CommandDispatcherManager#getCommandDispatcher()
	 */
	public synchronized CommandDispatcher getCommandDispatcher()
	{
		// With an empty list the index becomes 0 and get throws IndexOutOfBoundsException.
		return (CommandDispatcher)getDispatcherList().get(getNextDispatcherIndex());
	}
	
	/**
	 * Get index of the next dispatcher to use in round robin fashion
	 * @return Integer index to next dispatcher to use
	 */
	protected int getNextDispatcherIndex()
	{
		nextDispatcherIndex++;
		
		// Wraps to 0 after the last entry; with 3 dispatchers the sequence is 0, 1, 2, 0. Callers
		// must hold the manager lock, since the counter is not otherwise guarded.
		if (nextDispatcherIndex >= getDispatcherList().size())
		{
			nextDispatcherIndex = 0;
		}
		
		return nextDispatcherIndex;
	}

	/**
	 * Get list of allocated DefaultCommandDispatcher's
	 * @return List of DefaultCommandDispatcher
	 */
	protected synchronized List getDispatcherList()
	{
		if (dispatcherList == null)
		{
			dispatcherList = new ArrayList();
		}
		
		return dispatcherList;
	}

	/**
	 * @see CommandDispatcherManager#retainDispatcher(CommandDispatcher)
	 */
	public synchronized void retainDispatcher(CommandDispatcher dispatcher)
	{}

	/**
	 * @see CommandDispatcherManager#releaseDispatcher(CommandDispatcher)
	 */
	public synchronized void releaseDispatcher(CommandDispatcher dispatcher)
	{}
}
