package com.pelrara.sametime.status.event;

/**
 *	This interface must be implemented by any class as a service consumer
 */
public interface StatusListener {

	/**
	 *	When status is received, this method is called to let you know about it
	 *	@param e This is the StatusEvent object containing the status data that was delivered to the consumer by the StatusService.
	 *	@see StatusEvent
	 */
	public void statusEvent(StatusEvent e);

}
