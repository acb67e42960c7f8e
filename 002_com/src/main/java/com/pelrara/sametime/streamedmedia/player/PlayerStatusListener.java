/*
 * Listener for integer stream state changes and for messages carrying sender and recipient names.
 */
package com.pelrara.sametime.streamedmedia.player;

public interface PlayerStatusListener {

	public	void	onState(int		streamState);

	public	void	onMessage(String	fromName, String	toName);
}
