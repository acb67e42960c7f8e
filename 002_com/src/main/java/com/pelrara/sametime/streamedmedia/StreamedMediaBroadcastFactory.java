/*
 * Returns a new StreamedMediaBroadcast backed by StreamedMediaBroadcastComp; each call builds a
 * fresh instance.
 */
package com.pelrara.sametime.streamedmedia;

import com.pelrara.sametime.streamedmedia.broadcast.StreamedMediaBroadcastComp;

public
class StreamedMediaBroadcastFactory {

public static StreamedMediaBroadcast getStreamedMediaBroadcast() {
	StreamedMediaBroadcast streamedMediaBroadcastImpl = new StreamedMediaBroadcastComp();
	return streamedMediaBroadcastImpl;
}

}
