/*
 * IOException thrown by STDataInputStream when a read would cross the current chunk's end.
 */
package com.pelrara.sametime.io;

import java.io.IOException;

public class STEndOfChunkException extends IOException {


public STEndOfChunkException() {
}


public STEndOfChunkException(String descript) {
		super(descript);
}
}
