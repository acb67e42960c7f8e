package com.pelrara.sametime.directoryui;

/**
 * Told when DirectoryListModel has inserted a chunk (page) of directory entries.
 */
interface DirectoryListModelListener {

    /**
     * Called once per inserted chunk; the flags mark the first and the last chunk.
     */
    public void chunkInserted(boolean lastChunk, boolean firstChunk);
}
