/*
 * Callback for stream data items, carried as Question objects, and for the end of the stream.
 */
package com.pelrara.sametime.streamedmedia.player;

import com.pelrara.sametime.questionanswer.Question;

public interface PlayerCallback
{

	public void onStreamEnd();

	public void onStreamData(Question data);
}
