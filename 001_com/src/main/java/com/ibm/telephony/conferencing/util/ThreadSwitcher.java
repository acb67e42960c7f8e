package com.ibm.telephony.conferencing.util;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Class that forces a switch in thread of execution for an object's
 * methods.  Using the Java reflection proxy mechanism an object is
 * wrapped and when methods are invoked on the object the method
 * invocation occurs on a separate thread controlled by the command
 * dispatcher argument.
 */
public class ThreadSwitcher
{
	/**
	 * Diagnostic logging
	 */
	final static Logger logger = Logger.getLogger(ThreadSwitcher.class.getName());
	
	/**
	 * Object wrapper proxy
	 */
	private Object proxy = null;
	
	/**
	 * Implementation of target wrapped by proxy
	 */
	private Object target = null;
	
	/**
	 * Command dispatcher used to process invoke commands on a separate thread
	 */
	private CommandDispatcher commandDispatcher = null;
	
	/**
	 * Constructor
	 * @param target Object to wrap
	 * @param interfaces Array of interfaces that the wrapper will implement
	 * @param commandDispatcher CommandDispatcher to use to process method invocations
	 */
	public ThreadSwitcher(Object target, Class[] interfaces, CommandDispatcher commandDispatcher)
	{
		this.target = target;
		
		this.commandDispatcher = commandDispatcher;
		
		// The proxy uses the target's class loader, so each interface given must be visible to it
		// and the target must implement them, or the later invoke fails.
		proxy = Proxy.newProxyInstance(target.getClass().getClassLoader(),
									   interfaces,
									   new InvokeHandler());
	}
	
	/**
	 * Get wrapped proxy
	 * @return Object proxy
	 */
	public Object getProxy()
	{
		return proxy;
	}
	
	/**
	 * Process method invoked on the wrapper
	 * @param method Method to invoke on the target
	 * @param args Object[] array of arguments for the method
	 */
	protected void processInvoke(Method method, Object[] args)
	{
		// The call is queued and returns at once; the caller never waits for the target method to
		// run.
		commandDispatcher.postCommand(new InvokeCommand(target, method, args));
	}
	
	/**
	 * Invoke a method on the target object.  Default action is to
	 * call java.lang.reflect.Method.invoke.
	 * @param object Object to invoke method on
	 * @param method Method to invoke
	 * @param args Object[] array of arguments for the method
	 */
	protected void invoke(Object object, Method method, Object[] args)
	{
		try
		{
			// Exceptions from the target, including InvocationTargetException, are only logged on
			// the dispatcher thread and never reach the original caller.
			method.invoke(object, args);
		}
		catch(Exception e)
		{
			logger.log(Level.SEVERE, e.getMessage(), e);
		}
	}
	
	/**
	 * Proxy invocation handler
	 */
	class InvokeHandler implements InvocationHandler
	{
		public Object invoke(Object proxy, Method method, Object[] args)
		{
			// equals and hashCode are answered at once using the proxy's identity.
			if (method.getDeclaringClass() == Object.class)
			{
				if (method.getName().equals("equals"))
					return Boolean.valueOf(proxy == args[0]);
				if (method.getName().equals("hashCode"))
					return Integer.valueOf(System.identityHashCode(proxy));
			}
			
			// Otherwise only interface methods with void or reference returns work here; the proxy
			// returns null, and a primitive return type makes the proxy throw
			// NullPointerException.
			processInvoke(method, args);
			
			return null;
		}
	}
	
	/**
	 * Command used to invoke object's methods
	 */
	class InvokeCommand extends AbstractCommand
	{
		/**
		 * Object to invoke method on
		 */
		private Object object = null;
		
		/**
		 * Method to invoke
		 */
		private Method method = null;
		
		/**
		 * Arguments for method
		 */
		private Object[] parameters = null;
		
		/**
		 * Constructor
		 * @param object Object to invoke method on
		 * @param method Method to invoke
		 * @param args   Arguments for the method
		 */
		public InvokeCommand(Object object, Method method, Object[] args)
		{
			// The method name is passed to the base command, giving each queued invocation a
			// readable label.
			super(method.getName());
			
			this.object = object;
			this.method = method;
			// The argument array is stored as given, so changes a caller makes to it before the
			// command runs are seen by the target.
			this.parameters = args;
		}
	
		/**
		 * Invoke the method.  Method is invoked using the command dispatcher thread.
		 */
		public void run()
		{
			invoke(object, method, parameters);
		}
	}
}
