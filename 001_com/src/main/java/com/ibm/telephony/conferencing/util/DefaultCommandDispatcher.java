package com.ibm.telephony.conferencing.util;

import java.util.LinkedList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Single threaded command dispatcher.  Each command is executed on the
 * same thread from this dispatcher.
 */
public class DefaultCommandDispatcher implements CommandDispatcher 
{
	/**
	 * diagnostic logging
	 */
	private Logger diagnostics = Logger.getLogger(DefaultCommandDispatcher.class.getName());

	/**
	 * Thread state
	 */
	private boolean processCommands = false;
	private Thread commandThread = null;
	private String name = null;

	/**
	 * Command list containing Runnables
	 */
	private List commandList = new LinkedList();
	
	/**
	 * Constructor initializes dispatcher which should be started next
	 */
	public DefaultCommandDispatcher(String name)
	{
		this.name = name;
	}

	/**
	 * Start the command processing thread if it is not already running.
	 */
	public synchronized void start()
	{
		// A null thread means not started or stopped since, so calling start twice does not create
		// a second thread, and a stopped dispatcher can be started again.
		if (commandThread == null)
		{
			diagnostics.fine("Starting command dispatcher " + name);

			processCommands = true;
			commandThread = new Thread(new ThreadHandler(), name);
			commandThread.start();
		}
	}
	
	/**
	 * Stop processing commands.
	 */
	public synchronized void stop()
	{
		diagnostics.fine("Stopping command dispatcher " + name);
		
		// Clearing the flag and waking the waiting thread ends its loop; commands still queued are
		// dropped and never run.
		processCommands = false;
		commandThread = null;
		commandList.clear();
		notifyAll();
	}

	/**
	 * Post command to command processing thread
	 * @param command Call command
	 */
	public synchronized void postCommand(Runnable command)
	{
		// Commands posted before start or after stop are discarded with only a log entry, never
		// queued.
		if (processCommands)
		{
			diagnostics.finest("Post[" + commandList.size() + "] " + command);
			commandList.add(command);
			// Wakes the processing thread if it is blocked waiting on an empty list.
			notifyAll();
		}
		else
		{
			diagnostics.fine("Command dispatcher " + name + " not running");
		}
	}
	
	/**
	 * Process command from queue
	 * @param command Call command
	 */
	protected void processCommand(Runnable command)
	{
		diagnostics.finest("Process " + command);
		command.run();
		diagnostics.finest("Done processing " + command);
	}

	/**
	 * Process commands on the current thread
	 */
	protected void processCommands()
	{
		try
		{
			boolean done = false;
			Runnable command = null;
			
			while (!done)
			{
				synchronized (this)
				{
					if (processCommands && commandThread == Thread.currentThread())
					{
						// After waking from wait the loop goes round again, so the flag and list
						// are re-checked before anything is removed.
						if (commandList.size() == 0)
						{
							wait();
						}
						else
						{
							// Removing from the head keeps commands in the order they were posted.
							command = (Runnable)commandList.remove(0);
						}
					}
					else
					{
						done = true;
					}
				}
	
				// The command runs outside the lock, so other threads can post while it executes.
				if (command != null)
				{
					try
					{
						processCommand(command);
					}
					catch(Throwable e)
					{
						// Catching Throwable keeps one failing command from ending the thread for
						// all later commands.
						diagnostics.log(Level.SEVERE, "Process Command " + command, e);
					}
					finally
					{
						// Reset so the next pass does not rerun the same command when it only
						// waits.
						command = null;
					}
				}
			}
		}
		catch(InterruptedException e)
		{
			diagnostics.log(Level.SEVERE, "processCommands", e);			
		}
		finally
		{
			diagnostics.fine("Command dispatcher thread for " + Thread.currentThread().getName() + " finishing" );
		}
	}
	
	/**
	 * Handler for dispatch mechanism
	 */
	class ThreadHandler implements Runnable
	{
		/**
		 * @see java.lang.Runnable#run()
		 */
		public void run()
		{
			processCommands();
		}
	}
}
