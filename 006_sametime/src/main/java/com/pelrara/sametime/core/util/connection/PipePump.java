/*
 * Copies bytes from a given input stream into a pipe that callers read from, using a background
 * thread started by the constructor. The thread relays one byte at a time until end of stream or
 * an I/O error, then closes the write end.
 */
package com.pelrara.sametime.core.util.connection;

import com.pelrara.sametime.core.util.Debug;

import java.io.IOException;
import java.io.InputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;

class PipePump extends PipedInputStream implements Runnable {

    private PipedOutputStream output;
    private InputStream input;
    /**
     * Shared by all instances and used only to number thread names.
     */
    private static int count = 0;
    
    PipePump(InputStream input) throws IOException {
        // The output is connected to this pipe before the thread starts, since run writes to it.
        output = new PipedOutputStream(this);
        this.input = input;
        new Thread(this, "PipePump " + (++count)).start();
    }

    public void run() {
        try {
            int c = 0;
            while ((c = input.read()) != -1) {
                output.write(c);
            }
        } catch (IOException e) {
        }
        // Closing the write end lets readers get -1 once buffered bytes are drained.
        try {
            output.close();
        } catch (IOException e) {
            Debug.println("Couldn't close pipe: " + e);
        }
    }
}
